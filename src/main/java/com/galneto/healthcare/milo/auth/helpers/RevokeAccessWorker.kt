package com.galneto.healthcare.milo.auth.helpers

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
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

        fun revokeAccess(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // KEEP leaves a revoke that is already enqueued or running in place, so repeated calls
            // do not start a second run.
            workManager.enqueueUniqueWork(
                REVOKE_ACCESS_WORKER_NAME,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<RevokeAccessWorker>().build()
            )
        }

        fun observeRevokeAccessSuccess(context: Context, callback: () -> Unit) {
            val workManager = WorkManager.getInstance(context)
            val successfulWork = workManager.getWorkInfosForUniqueWork(REVOKE_ACCESS_WORKER_NAME)
            // The callback runs once, on a new single-thread executor, when the lookup of this
            // unique work's infos completes; the work's state is not checked.
            successfulWork.addListener(Runnable { callback.invoke() }, Executors.newSingleThreadExecutor())
        }
    }
}
