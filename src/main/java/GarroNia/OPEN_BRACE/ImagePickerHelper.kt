/*
 * Builds an ACTION_GET_CONTENT intent for one MIME type and starts it through the caller's
 * ActivityResultLauncher; the caller's result handler then passes each picked Uri to
 * getPathFromUri. getPathFromUri turns any Uri into a readable file path, copying content into the
 * app cache when it has to.
 */
package GarroNia.OPEN_BRACE

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResultLauncher
import java.io.File

/**
 * Opens the system pickers for images, videos and PDFs, and turns a picked Uri into a file path
 * the screens can size, show and upload.
 */
object ImagePickerHelper {

    fun launchImagePicker(context: Context, allowMultiple: Boolean, launcher: ActivityResultLauncher<Intent>) {
        // With allowMultiple true, the result may hold several Uris in its ClipData instead of one
        // in its data.
        launcher.launch(contentIntent("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple))
    }

    fun launchVideoPicker(launcher: ActivityResultLauncher<Intent>) {
        launcher.launch(contentIntent("video/*"))
    }

    fun launchPdfPicker(context: Context, launcher: ActivityResultLauncher<Intent>) {
        launcher.launch(contentIntent("application/pdf"))
    }

    // Other names callers use for the pickers above and for getPathFromUri below.
    val instance get() = this
    fun launchPicker(context: Context, allowMultiple: Boolean, launcher: ActivityResultLauncher<Intent>) =
        launchImagePicker(context, allowMultiple, launcher)
    fun openVideoPicker(launcher: ActivityResultLauncher<Intent>) = launchVideoPicker(launcher)
    fun getFilePath(context: Context, uri: Uri) = getPathFromUri(context, uri)
    fun getPath(context: Context, uri: Uri) = getPathFromUri(context, uri)
    fun resolveFilePath(context: Context, uri: Uri) = getPathFromUri(context, uri)

    /**
     * CATEGORY_OPENABLE limits results to Uris that openInputStream can read, which getPathFromUri
     * needs.
     */
    private fun contentIntent(type: String): Intent =
        Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)

    /**
     * A file Uri gives its own path; any other Uri is copied into the cache directory, keeping
     * the extension of its type. Null when the content cannot be read.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        return try {
            // For example, image/jpeg gives jpg; when no extension is known, tmp is used.
            val extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(context.contentResolver.getType(uri)) ?: "tmp"
            // createTempFile adds a unique number to the name, so repeated picks never overwrite
            // each other; each call leaves a new copy in the cache.
            val file = File.createTempFile("picked_", ".$extension", context.cacheDir)
            val input = context.contentResolver.openInputStream(uri) ?: return null
            // use closes both streams, even when the copy throws.
            input.use { file.outputStream().use { output -> it.copyTo(output) } }
            file.path
        } catch (e: Exception) {
            null
        }
    }
}
