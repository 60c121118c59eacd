package com.galneto.healthcare.milo.auth.interceptors;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that retries when an {@link IOException} has been thrown. Usually this happens because of a socket time
 * out
 */
public class RetryInterceptor implements Interceptor {
    private final int retries;
    private final int delay;
    private final TimeUnit timeUnit;

    /**
     * retries is the total number of attempts, not the number of extra ones.
     */
    public RetryInterceptor(int retries, int delay, TimeUnit timeUnit) {
        this.retries = retries;
        this.delay = delay;
        this.timeUnit = timeUnit;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int tryCount = 0;
        IOException failure = null;

        // Every IOException costs one attempt plus one delay, the last attempt included. With
        // retries 3 and delay 2 seconds, that is up to three calls and six seconds of sleeping.
        while (tryCount < retries) {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                failure = e;
                sleep(timeUnit, delay);
                tryCount++;
            }
        }

        // When every attempt failed, the caller gets the last failure.
        throw failure;
    }

    private void sleep(TimeUnit timeUnit, int delay) {
        try {
            timeUnit.sleep(delay);
        } catch (InterruptedException e) {
            // Kept for the caller, so a cancelled call stops waiting at the next attempt.
            Thread.currentThread().interrupt();
        }
    }
}
