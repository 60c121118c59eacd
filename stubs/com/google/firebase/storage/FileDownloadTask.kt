// Stand-in for Firebase Storage's FileDownloadTask (firebase-storage is not served). Its outcome is
// a play-services-tasks Task, whose listeners run on the main thread.
package com.google.firebase.storage

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FileDownloadTask internal constructor() {
    private val completionSource = TaskCompletionSource<TaskSnapshot>()

    val task: Task<TaskSnapshot>
        get() = completionSource.task

    fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): FileDownloadTask {
        task.addOnSuccessListener(listener)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): FileDownloadTask {
        task.addOnFailureListener(listener)
        return this
    }

    internal fun setResult(snapshot: TaskSnapshot) = completionSource.setResult(snapshot)

    internal fun setException(exception: Exception) = completionSource.setException(exception)

    class TaskSnapshot internal constructor(val totalByteCount: Long)
}
