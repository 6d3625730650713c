/*
 * Every load goes through fetch, which sets an optional placeholder, decodes on a two-thread pool,
 * and posts any bitmap back to the main looper. The many load names only choose which of view,
 * placeholder and callback take part. decode chooses between the network and the file system by
 * the source's prefix.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads an image from an http(s) URL or a file path on a background thread and hands it to the
 * view and the callback on the main thread. A failed load leaves the view as it was and calls
 * nothing.
 */
object ImageLoader {

    /** Implementers override one of these; the loader calls onBitmapLoaded, which reaches it. */
    interface ImageLoadCallback {
        /**
         * onBitmapLoaded calls onImageLoaded, which calls onLoaded, which does nothing. Overriding
         * any one level ends the chain there.
         */
        fun onLoaded(bitmap: Bitmap) {}
        fun onImageLoaded(bitmap: Bitmap) = onLoaded(bitmap)
        fun onBitmapLoaded(bitmap: Bitmap) = onImageLoaded(bitmap)
    }

    val instance get() = this
    /**
     * Two worker threads, so a third load waits in the queue until one of them finishes.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * Results are posted through the main looper because views may only be changed on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One client serves all loads, so they share its connection pool.
     */
    private val client = OkHttpClient()

    fun load(context: Context?, url: String?, imageView: ImageView?, callback: ImageLoadCallback?) =
        fetch(url, imageView, 0, callback)

    fun load(context: Context?, url: String?, imageView: ImageView?, placeholder: Int) =
        fetch(url, imageView, placeholder, null)

    fun load(context: Context?, url: String?, callback: ImageLoadCallback) = fetch(url, null, 0, callback)

    // Other names callers use for the loads above.
    fun loadBitmap(context: Context?, url: String?, callback: ImageLoadCallback) = load(context, url, callback)
    fun loadImage(context: Context?, url: String?, imageView: ImageView?, callback: ImageLoadCallback?) =
        load(context, url, imageView, callback)
    fun loadImage(context: Context?, url: String?, imageView: ImageView?, placeholder: Int) =
        load(context, url, imageView, placeholder)
    /**
     * A file path never starts with "http", so decode reads it from disk.
     */
    fun loadImage(context: Context?, imageView: ImageView?, file: File) = fetch(file.path, imageView, 0, null)

    /** Drawable resources need no loading. */
    fun loadImage(context: Context?, resId: Int, imageView: ImageView?) = imageView?.setImageResource(resId)
    fun loadIcon(context: Context?, resId: Int, imageView: ImageView?) = loadImage(context, resId, imageView)

    private fun fetch(source: String?, imageView: ImageView?, placeholder: Int, callback: ImageLoadCallback?) {
        // With a zero placeholder, the view keeps showing its previous image until the bitmap
        // arrives.
        if (placeholder != 0) imageView?.setImageResource(placeholder)
        // For a null or empty source, only the placeholder step happens and the callback is never
        // called.
        if (source.isNullOrEmpty()) return
        executor.execute {
            val bitmap = try {
                // Any exception, from the network or from decoding, becomes null, and a null
                // bitmap posts nothing.
                decode(source)
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) mainHandler.post {
                imageView?.setImageBitmap(bitmap)
                callback?.onBitmapLoaded(bitmap)
            }
        }
    }

    private fun decode(source: String): Bitmap? {
        // This is a prefix check, so https URLs also go to the network. decodeFile returns null
        // for unreadable or non-image files.
        if (!source.startsWith("http")) return BitmapFactory.decodeFile(source)
        client.newCall(Request.Builder().url(source).build()).execute().use { response ->
            val bytes = response.body?.bytes() ?: return null
            // The body is read fully before the status check, and a non-2xx reply yields null even
            // if its body is an image. use closes the response on every path.
            return if (response.isSuccessful) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
        }
    }
}
