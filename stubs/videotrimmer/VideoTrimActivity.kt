// Stand-in for the video-trimmer library's trim screen (no registry here serves the library).
// It names the video; Save copies it into the destination directory and returns the copy's path.
package GarroNia.OPEN_BRACE

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.videoTrimmer.CustomProgress
import java.io.File

class VideoTrimActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = File(intent.getStringExtra(EXTRA_VIDEO_PATH) ?: "")
        val copy = File(intent.getStringExtra(EXTRA_DESTINATION) ?: cacheDir.path, "trimmed_${System.currentTimeMillis()}_${source.name}")
        val progress = CustomProgress(this).apply { visibility = View.GONE }
        val save = Button(this).apply { setText(R.string.ipsdk_save) }
        val cancel = Button(this).apply { setText(R.string.ipsdk_cancel) }
        save.setOnClickListener {
            save.isEnabled = false
            progress.visibility = View.VISIBLE
            Thread {
                val written = runCatching { source.copyTo(copy, true) }.isSuccess
                runOnUiThread {
                    setResult(if (written) RESULT_OK else RESULT_CANCELED, Intent().putExtra(EXTRA_RESULT_PATH, copy.path))
                    finish()
                }
            }.start()
        }
        cancel.setOnClickListener { finish() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(this@VideoTrimActivity).apply { text = source.name })
            addView(progress)
            addView(save)
            addView(cancel)
        })
    }

    companion object {
        const val EXTRA_VIDEO_PATH = "video_path"
        const val EXTRA_DESTINATION = "destination"
        const val EXTRA_RESULT_PATH = "result_path"
    }
}
