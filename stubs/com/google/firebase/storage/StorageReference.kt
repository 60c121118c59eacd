// Stand-in for Firebase Storage's StorageReference (firebase-storage is not served).
package com.google.firebase.storage

import com.google.firebase.firebaseStubUrl
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.concurrent.thread

class StorageReference internal constructor(val path: String) {
    fun child(pathString: String): StorageReference =
        StorageReference(listOf(path, pathString.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /**
     * Downloads the file in the background. It is written under a temporary name and renamed when
     * complete, so a failed download leaves no partial file at destinationFile.
     */
    fun getFile(destinationFile: File): FileDownloadTask {
        val task = FileDownloadTask()
        thread(name = "firebase-storage-$path") {
            runCatching {
                val url = URI(null, null, "/firebase/storage/$path", null).rawPath
                val connection = URI(firebaseStubUrl + url).toURL().openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = TIMEOUT_MILLIS
                    connection.readTimeout = TIMEOUT_MILLIS
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw StorageException("HTTP ${connection.responseCode} for $path")
                    }
                    // Outside the destination's folder, whose unknown files the app may delete meanwhile.
                    val partFile = File.createTempFile("download", ".part")
                    val bytes = connection.inputStream.use { input -> partFile.outputStream().use { input.copyTo(it) } }
                    if (!partFile.renameTo(destinationFile)) {
                        partFile.delete()
                        throw StorageException("Cannot write $destinationFile")
                    }
                    FileDownloadTask.TaskSnapshot(bytes)
                } finally {
                    connection.disconnect()
                }
            }.fold(task::setResult, { task.setException(it as? Exception ?: StorageException(it.toString())) })
        }
        return task
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
    }
}
