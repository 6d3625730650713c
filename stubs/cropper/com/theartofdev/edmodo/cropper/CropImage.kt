// Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper), which no
// registry serves: only the members the app calls, plus the small crop screen they start. It
// crops for real: the picked image is shown with a movable crop frame and the framed part is
// written to a PNG file in the cache, whose Uri is handed back.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import java.io.File
import java.io.FileOutputStream

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    private const val EXTRA_SOURCE = "crop_source"
    private const val EXTRA_GUIDELINES = "crop_guidelines"
    private const val EXTRA_RESULT = "crop_result"
    private const val EXTRA_ERROR = "crop_error"

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /**
     * Returns an ActivityResult even for a null Intent, whose uri is then null, whereas the
     * library returns null in that case.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(data)

    class ActivityBuilder(private val uri: Uri) {
        private var guidelines = CropImageView.Guidelines.ON

        fun setGuidelines(guidelines: CropImageView.Guidelines) = apply { this.guidelines = guidelines }

        /** The result comes back to the fragment's onActivityResult. */
        fun start(context: Context, fragment: Fragment) {
            val intent = Intent(context, CropImageActivity::class.java)
                .putExtra(EXTRA_SOURCE, uri)
                .putExtra(EXTRA_GUIDELINES, guidelines.name)
            @Suppress("DEPRECATION")
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }

    class ActivityResult(private val data: Intent?) {
        val uri: Uri? get() = data?.getParcelableExtra(EXTRA_RESULT)
        /**
         * Gives a new empty Exception when no error was stored, whereas the library's result gives
         * null then.
         */
        val error: Exception get() = data?.getSerializableExtra(EXTRA_ERROR) as? Exception ?: Exception()
    }

    /** Shows the image in a CropImageView; "Crop" saves the framed part and returns its Uri. */
    class CropImageActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val source: Uri? = intent.getParcelableExtra(EXTRA_SOURCE)
            val bitmap = try {
                source?.let { contentResolver.openInputStream(it)?.use { s -> BitmapFactory.decodeStream(s) } }
            } catch (e: Exception) {
                null
            }
            if (bitmap == null) {
                setResult(CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                    Intent().putExtra(EXTRA_ERROR, Exception("Cannot read the image $source")))
                finish()
                return
            }
            val cropView = CropImageView(this)
            cropView.guidelines = CropImageView.Guidelines.valueOf(
                intent.getStringExtra(EXTRA_GUIDELINES) ?: CropImageView.Guidelines.ON.name)
            cropView.setImageBitmap(bitmap)
            val crop = Button(this)
            crop.text = "Crop"
            crop.setOnClickListener { finishWith(cropView.getCroppedImage()) }
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(cropView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            layout.addView(crop)
            setContentView(layout)
        }

        private fun finishWith(cropped: Bitmap) {
            try {
                val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.png")
                // Writes PNG at quality 100, while the library's default output is JPEG at quality
                // 90.
                FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) }
                setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, Uri.fromFile(file)))
            } catch (e: Exception) {
                setResult(CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(EXTRA_ERROR, e))
            }
            finish()
        }
    }
}
