/*
 * Runs the application's data cleanup as one unique WorkManager job and lets callers wait for it.
 * observeRevokeAccessSuccess watches that unique work name through LiveData, registered on the
 * main thread as observeForever requires.
 */
package com.galneto.healthcare.milo.auth.helpers

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galneto.healthcare.milo.auth.MiloAuthApplication
import java.util.concurrent.Executors

class RevokeAccessWorker(private val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {
        (context.applicationContext as MiloAuthApplication).onCleanData()
        return Result.success()
    }

    companion object {
        private const val REVOKE_ACCESS_WORKER_NAME = "revoke_access_worker_name"
        private val callbackExecutor = Executors.newSingleThreadExecutor()

        fun revokeAccess(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // KEEP ignores this call while a revoke is enqueued or running; once it has finished,
            // a new call enqueues again.
            workManager.enqueueUniqueWork(
                REVOKE_ACCESS_WORKER_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<RevokeAccessWorker>().build()
            )
        }

        fun observeRevokeAccessSuccess(context: Context, callback: () -> Unit) {
            val workManager = WorkManager.getInstance(context)
            val successfulWork = workManager.getWorkInfosForUniqueWorkLiveData(REVOKE_ACCESS_WORKER_NAME)
            // The callback runs once, on one shared executor, when no revoke work is enqueued or
            // running any more, so a worker that cleans the data has reported its result first.
            ContextCompat.getMainExecutor(context).execute {
                successfulWork.observeForever(object : Observer<List<WorkInfo>> {
                    override fun onChanged(value: List<WorkInfo>) {
                        // An empty list also passes, so with no revoke work the callback fires at
                        // once; failed or cancelled work counts as finished.
                        if (value.any { !it.state.isFinished }) return
                        successfulWork.removeObserver(this)
                        callbackExecutor.execute { callback() }
                    }
                })
            }
        }
    }
}
