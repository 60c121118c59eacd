/*
 * Process-wide analytics hub: callers push events, user properties and screen changes through its
 * three methods, each into its own hot subject, and consumers read them as the three Flowable
 * streams of AnalyticsProducer.
 */
package com.galneto.healthcare.analytics

import android.app.Activity
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

object AnalyticsDispatcher : AnalyticsProducer {
    private val eventsPublishSubscriber = PublishSubject.create<Event>()
    private val userPropertiesSubscriber = PublishSubject.create<UserProperty>()
    private val currentScreenSubscriber = PublishSubject.create<CurrentScreen>()


    /**
     * Each read wraps the same subject in a new Flowable, and LATEST keeps only the newest item
     * when a subscriber lags. Items sent before anyone subscribes are not replayed.
     */
    override val events: Flowable<Event>
        get() = eventsPublishSubscriber.toFlowable(BackpressureStrategy.LATEST)
    override val userProperties: Flowable<UserProperty>
        get() = userPropertiesSubscriber.toFlowable(BackpressureStrategy.LATEST)
    override val currentScreens: Flowable<CurrentScreen>
        get() = currentScreenSubscriber.toFlowable(BackpressureStrategy.LATEST)

    fun logEvent(name: String, values: Map<String, Any>) {
        eventsPublishSubscriber.onNext(Event(name, values))
    }

    fun setUserProperty(name: String, value: String) {
        userPropertiesSubscriber.onNext(UserProperty(name, value))
    }

    fun setCurrentScreen(activity: Activity, screenName: String?, className: String?) {
        currentScreenSubscriber.onNext(CurrentScreen(activity, screenName, className))
    }
}
