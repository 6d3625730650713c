// Stand-in for the video-trimmer library's entry point (no registry here serves the library).
// It opens VideoTrimActivity for a video; the path of the copy written there comes back in the result Intent.
package GarroNia.OPEN_BRACE

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import org.zenvenix.creator.feature.videoTrimmer.CompressOption

object VideoTrimmer {

    fun with(videoPath: String) = Builder(videoPath)

    fun getResultPath(data: Intent): String = data.getStringExtra(VideoTrimActivity.EXTRA_RESULT_PATH) ?: ""

    /**
     * The copy is written unchanged: the trim flag and the compression option are taken and not applied.
     */
    class Builder(private val videoPath: String) {
        private var destination = ""

        fun setTrimFlag(trim: Boolean) = this
        fun setCompressOption(option: CompressOption) = this
        fun setDestination(directory: String) = apply { destination = directory }

        // The same calls under the names VideoCompressor's callers use.
        fun setCompressEnabled(enabled: Boolean) = setTrimFlag(enabled)
        fun setOption(option: CompressOption) = setCompressOption(option)
        fun setOutputDir(directory: String) = setDestination(directory)

        fun start(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
            launcher.launch(Intent(activity, VideoTrimActivity::class.java)
                .putExtra(VideoTrimActivity.EXTRA_VIDEO_PATH, videoPath)
                .putExtra(VideoTrimActivity.EXTRA_DESTINATION, destination))
        }
    }
}
