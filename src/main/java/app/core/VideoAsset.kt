/*
 * Describes a video file to fetch. creationDate defaults to the time of construction, and
 * expectedFileSize is the only mutable field.
 */
package app.core

import java.io.File

data class VideoAsset(
    val url: String,
    val filename: String,
    val localFile: File?,
    val directory: File?,
    val creationDate: Long = TimeUtils.nowMillis(),
    val queueFilePath: String = "",
    var expectedFileSize:Long = 0L
)
