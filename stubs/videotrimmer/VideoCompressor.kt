// Stand-in for the video-trimmer library's compressor entry point (no registry here serves the library).
// It opens the same trim screen as VideoTrimmer.
package GarroNia.OPEN_BRACE

import android.content.Intent

object VideoCompressor {
    val instance get() = this

    fun from(videoPath: String) = VideoTrimmer.with(videoPath)

    fun getPathFromIntent(data: Intent) = VideoTrimmer.getResultPath(data)
}
