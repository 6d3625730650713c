/*
 * Static helpers shared across the app's screens: blank-text checks, keyboard hiding, alert and
 * progress dialogs, view show/hide animations, screen and bar measurements, bitmap and video
 * encoding and caching, JWT creation, and colour and drawable tinting. Two mutable flags are
 * shared by everything: debugLogging decides whether caught exceptions are logged through Timber,
 * and toastEnabled decides whether showToastAndLog shows a toast. Several dialog helpers cast
 * their Context to Activity, so callers must pass an Activity there. A few helpers chain:
 * showGuidePublishedDialog picks texts and hands them to showAlertDialog, filePathToRequestBody
 * decodes a file and goes through bitmapToRequestBody, and showMessage and showToast both end in
 * showToastAndLog.
 */
package org.zenvenix.creator.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Insets
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.InputFilter
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.google.gson.Gson

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

import kotlin.jvm.JvmField

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.tourSettings.TourSettings

import timber.log.Timber

object CommonUtil {

    @JvmField
    @Suppress("MayBeConstant")
    var debugLogging = false
    // Other names callers use for this object and for debugLogging.
    val instance get() = this
    /**
     * Each getter reads debugLogging on every access, so it follows later changes instead of
     * keeping a copied value.
     */
    val isDebug get() = debugLogging
    val isDebugMode get() = debugLogging
    val isDebugLogging get() = debugLogging
    val isLogEnabled get() = debugLogging
    val DEBUG_LOGGING get() = debugLogging
    /**
     * Only showToastAndLog reads this. Setting it to false suppresses the toast, but the debug
     * branch there still runs.
     */
    var toastEnabled = true

    @JvmStatic
    fun isBlankText(text: CharSequence): Boolean {
        return isNullOrEmpty(text) || text.trimmedLength() == 0
    }

    @Suppress("SameParameterValue")
    private fun CharSequence.trimmedLength(): Int {
        val len = length
        var start = 0

        while (start < len && this[start] <= ' ') {
            start++
        }

        var end = len
        // The loop stops at start, so text that is entirely spaces or control characters gives 0
        // rather than a negative length.
        while (end > start && this[end - 1] <= ' ') {
            end--
        }
        return end - start
    }

    private fun isNullOrEmpty(str: CharSequence?): Boolean {
        return str == null || str.length == 0
    }

    @JvmStatic
    fun hideKeyboard(context: Context, view: View) {
        val imm =
            context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    /**
     * Rendert die View als Bitmap.
     */
    @JvmStatic
    fun getViewBitmap(v: View): Bitmap? {
        // Focus and pressed state are cleared first so the capture does not show highlight or
        // pressed drawables.
        v.clearFocus()
        v.isPressed = false

        val willNotCache = v.willNotCacheDrawing()
        // Caching is forced on for the capture; the caller's setting is kept in willNotCache and
        // put back afterwards.
        v.setWillNotCacheDrawing(false)

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        val color = v.drawingCacheBackgroundColor
        v.setDrawingCacheBackgroundColor(0)

        // A cache built with a non-zero background colour is thrown away so that the rebuild uses
        // the transparent background.
        if (color != 0) {
            v.destroyDrawingCache()
        }
        v.buildDrawingCache()
        val cacheBitmap = v.drawingCache
        if (cacheBitmap == null) {
            Log.e("Bitmap", "failed getViewBitmap($v)", RuntimeException())
            return null
        }

        // The cache bitmap belongs to the view and is released by destroyDrawingCache, so it is
        // copied before the cache is destroyed.
        val bitmap = Bitmap.createBitmap(cacheBitmap)
        // Restore the view
        v.destroyDrawingCache()
        v.setWillNotCacheDrawing(willNotCache)
        v.setDrawingCacheBackgroundColor(color)

        return bitmap
    }

    /**
     * Erzeugt ein signiertes JWT.
     * @param orgKey der OrgKey
     * @param secretKey der Secret Key
     * @return ein signiertes JWT als Token oder, im Fehlerfall, null
     */
    @JvmStatic
    fun createJwt(orgKey: String, secretKey: String): String? {
        // Builds a token with the header typ=JWT and exactly two claims, org_key and a fixed name,
        // signed with HMAC-SHA256.
        val nowMillis = System.currentTimeMillis()
        val now = Date(nowMillis)
        // We will sign our JWT with our ApiKey secret
        val apiKeySecretBytes = secretKey.toByteArray(Charsets.UTF_8)
        // In jjwt, signWith(SignatureAlgorithm, String) treats the string as a Base64-encoded key.
        // Encoding here means the HMAC key ends up being the UTF-8 bytes of secretKey.
        val base64Key   = Base64.encodeToString(apiKeySecretBytes, Base64.DEFAULT)

        val claims = HashMap<String, Any>()
        // setClaims replaces the whole claim map, so these two entries are the only claims in the
        // token.
        claims["org_key"] = orgKey
        claims["name"] = "InLinePlayerSDK"

        val header: MutableMap<String, Any> = HashMap()
        header["typ"] = "JWT"

        val builder = Jwts.builder()
            .setHeader(header)
            .setClaims(claims)
            .signWith(SignatureAlgorithm.HS256,base64Key)

        Timber.d("===========")
        val jwt = builder.compact()
        Timber.d("===========")

        // compact() produces the header.payload.signature string. The empty check turns an empty
        // result into null, as the KDoc describes.
        return if (jwt.isNullOrEmpty())
            null
        else
            jwt
    }

    @JvmStatic
    fun showAlertDialog(
        context: Context,
        title: String?,
        message: String?,
        positiveButtonText: String?,
        negativeButtonText: String?,
        okListener: DialogInterface.OnClickListener?
    ) {
        val builder = AlertDialog.Builder(
            context,
            R.style.IPSDKAlertDialogTheme
        )
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setPositiveButton(positiveButtonText, okListener)
        negativeButtonText?.let {
            if (it.isNotEmpty()) {
                builder.setNegativeButton(negativeButtonText, okListener)
            }
        }
        val alertDialog = builder.create()

        // Button styling is deferred to the show listener because getButton only returns the
        // buttons once the dialog has been shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false

            // The positive button uses the primary colour, a negative one the secondary text colour.
            if (negativeButtonText != null && negativeButtonText.isNotEmpty() && positiveButtonText != null && positiveButtonText.isNotEmpty()) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(context.resources.getColor(R.color.ilsdk_colorPrimary))
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(context.resources.getColor(R.color.ilsdk_secondary_text_color))
            } else {
                // This branch covers one-button dialogs, and also the case where the positive text
                // is null or empty; only the positive colour is set.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(context.resources.getColor(R.color.ilsdk_colorPrimary))
            }
        }

        alertDialog.show()
    }

    @JvmStatic
    fun getActionBarSize(context: Context): Int {
        var actionBarSize = 0
        val actionBarSizeAttr = intArrayOf(R.attr.actionBarSize)
        val indexOfActionBarSize = 0
        val typedValue = TypedValue().data
        val typedArray = context.obtainStyledAttributes(typedValue, actionBarSizeAttr)
        actionBarSize = typedArray.getDimensionPixelSize(indexOfActionBarSize, 0)
        // The TypedArray must be recycled once the value has been read.
        typedArray.recycle()
        return actionBarSize
    }

    @JvmStatic
    fun getNavigationBarHeight(activity: Activity): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val usableHeight = metrics.heightPixels
        // The same DisplayMetrics object is filled twice, so the usable height has to be read
        // before getRealMetrics overwrites it.
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        val realHeight = metrics.heightPixels

        return if (realHeight > usableHeight) realHeight - usableHeight else 0
    }

    fun showToastAndLog(context: Context, desc: String?, tag: String) {
        // The toast uses LENGTH_LONG. When toastEnabled and debugLogging are both false, the call
        // has no effect.
        if (toastEnabled) {
            Toast.makeText(context, desc, Toast.LENGTH_LONG).show()
        }
        if (debugLogging) {
            // requires an Activity context and a message while debug logging is on
            val logTag = "${tag}${(context as Activity).localClassName}"
            desc!!
        }
    }

    /**
     * The tag is empty. A null context throws NullPointerException at the !! before any toast
     * appears.
     */
    fun showToast(context: Context?, message: String?) = showToastAndLog(context!!, message, "")
    fun showMessage(context: Context?, message: String?) = showToast(context, message)

    @Suppress("DEPRECATION")
    fun createProgressDialog(context: Context?): Dialog {
        // Creates a full-screen Theme_Black dialog with a white window background and the custom
        // progress layout. The caller is responsible for showing and dismissing it.
        val dialog = Dialog(context!!, android.R.style.Theme_Black)
        val dialogView: View =
            LayoutInflater.from(context).inflate(R.layout.ipsdk_custom_progressbar, null)
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.color.white)
        dialog.setContentView(dialogView)

        // Not cancelable, so the back key and outside touches do not dismiss the dialog; only code
        // can.
        dialog.setCancelable(false)
        return dialog
    }

    fun showOverlayPermissionDialog(context: Context?, onCancelListener: DialogInterface.OnCancelListener?) {
        // Uses the default dialog theme rather than IPSDKAlertDialogTheme. It is not cancelable,
        // so OK is the only way to close it.
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setCancelable(false)
        alertDialog.setTitle("")
        alertDialog.setMessage("The Player SDK needs to enable Overlay Permission.")


        // The OK click is passed on as a cancel event: onCancelListener.onCancel receives the
        // dialog. A null listener just lets the button dismiss.
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "OK",
            { dialog, _ -> onCancelListener?.onCancel(dialog) }
        )

        alertDialog.show()
    }

    fun showOkAlert(context: Context?, message: String?) {
        // Shows a single OK button whose handler is empty; the dialog closes through the button's
        // normal dismiss.
        val alertDialog = AlertDialog.Builder(context,
            R.style.IPSDKAlertDialogTheme)
            .create()
        alertDialog.setTitle("")
        alertDialog.setCancelable(false)
        alertDialog.setMessage(message)

        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context!!.getString(R.string.ipsdk_ok),
        ) { _: DialogInterface?, _: Int -> }
        alertDialog.setOnShowListener {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false

            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(context.resources.getColor(R.color.ilsdk_colorPrimary))
        }
        // The cast requires an Activity, otherwise it throws ClassCastException. Nothing is shown
        // while that Activity is finishing.
        if (!(context as Activity).isFinishing) {
            alertDialog.show()
        }
    }

    fun showPositiveAlert(context: Context?, message: String?,
                          positiveButtonText: String?,
                          positiveButtonClickListener: DialogInterface.OnClickListener?,
                          isCancelable: Boolean
    ) {
        if(context != null) {
            // Uses the AndroidX AppCompat AlertDialog builder, unlike the other dialog helpers. A
            // null context makes the whole call a no-op.
            val builder = androidx.appcompat.app.AlertDialog.Builder(context,
                R.style.IPSDKAlertDialogTheme
            )
            message?.let { builder.setMessage(it) }
            // Wraps the caller's listener so that a null listener is allowed; the button still
            // dismisses the dialog.
            builder.setPositiveButton(
                positiveButtonText,
                DialogInterface.OnClickListener { dialog : DialogInterface?, which : Int ->
                    positiveButtonClickListener?.onClick(dialog, which)
                })
            // isCancelable controls whether the back key and outside touches dismiss the dialog.
            builder.setCancelable(isCancelable)
            val alert = builder.create()
            alert.setOnShowListener {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false

                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(context.resources.getColor(R.color.ilsdk_colorPrimary))
                // Clearing both button backgrounds removes their default background drawables.
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).background = null
                alert.getButton(DialogInterface.BUTTON_POSITIVE).background = null
            }

            if (!(context as Activity).isFinishing) {
                alert.show()
            }
        }
    }

    fun toHexColor(colorValue: Int): String {
        // The mask drops the alpha byte and the result is printed as six uppercase hex digits. For
        // example, 0xFF3366CC gives "#3366CC" and 0x80FF0000 gives "#FF0000".
        return String.format("#%06X", 0xFFFFFF and colorValue)
    }

    fun animateRotation(textView: View, rotationDone: Boolean): Boolean {
        // Rotates the view to 135° when rotationDone is true and back to 0° when it is false, over
        // 200 ms. The argument is returned unchanged so a caller can store the new state in the
        // same expression.
        textView.animate().setDuration(200).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
            }
        }).rotation(if (rotationDone) 135f else 0f)
        return rotationDone
    }


    /**
     * Show an animation that shows a view by translating it at its height and increasing its opacity.
     */
    fun animateShow(v: View) {
        // The view starts fully transparent and shifted down by its own height, then slides to 0
        // and fades to full opacity in 200 ms. For example, a height of 120 px starts at
        // translationY 120. A view not yet laid out has height 0, so it only fades.
        v.visibility = View.VISIBLE
        v.alpha = 0f
        v.translationY = (v.height.toFloat())
        v.animate()
            .setDuration(200)
            .translationY(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                }
            })
            .alpha(1f)
            .start()
    }

    /**
     * Show an animation that hides a view by translating it at its height and decreasing its opacity.
     */
    fun animateHide(v: View) {
        // The view is first forced to fully visible, in place and opaque, so every hide starts
        // from the shown state even if it was hidden before.
        v.visibility = View.VISIBLE
        v.alpha = 1f
        v.translationY = (0f)
        v.animate()
            .setDuration(200)
            .translationY(v.height.toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // GONE is set only when the slide-out ends, so the view stays in the layout
                    // while it animates.
                    v.visibility = View.GONE

                    super.onAnimationEnd(animation)
                }
            })
            .alpha(0f)
            .start()
    }

    /**
     * Puts a view into its hidden state: gone, displaced by its height and fully transparent.
     */
    fun resetHidden(v: View) {
        // Applies animateHide's end state at once. It also matches the start state of animateShow,
        // so a later animateShow begins from here.
        v.visibility = View.GONE
        v.translationY = v.height.toFloat()
        v.alpha = 0f
    }

    /**
     * Works like showAlertDialog but without a title. It also clears both button backgrounds after
     * applying the same colour rules.
     */
    fun showConfirmDialog(context : Context, message: String?,
                          positiveButtonText: String?,
                          negativeButtonText: String?,
                          okListener: DialogInterface.OnClickListener?) {
        val builder = AlertDialog.Builder(
            context,
            R.style.IPSDKAlertDialogTheme
        )
        builder.setMessage(message)
        builder.setPositiveButton(positiveButtonText, okListener)
        negativeButtonText?.let {
            if (it.isNotEmpty()) {
                builder.setNegativeButton(negativeButtonText, okListener)
            }
        }

        val alert: AlertDialog = builder.create()

        alert.setOnShowListener {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false

            if (negativeButtonText != null && negativeButtonText.isNotEmpty() && positiveButtonText != null && positiveButtonText.isNotEmpty()) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(context.resources.getColor(R.color.ilsdk_colorPrimary))
                alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setTextColor(context.resources.getColor(R.color.ilsdk_secondary_text_color))
            } else {
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(context.resources.getColor(R.color.ilsdk_colorPrimary))
            }
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).background = null
            alert.getButton(AlertDialog.BUTTON_POSITIVE).background = null
        }
        alert.show()
    }

    /**
     * Picks a title and message from the stepType substring and from whether categoryIsPublished
     * is exactly "1". A title is set only in the unpublished case. The result is shown with a
     * single positive button, because null is passed as the negative text.
     */
    fun showGuidePublishedDialog(context : Context,
                                 positiveButtonText: String?,
                                 negativeButtonText: String?,
                                 stepType: String,
                                 categoryIsPublished: String,
                                 okListener: DialogInterface.OnClickListener?) {
        var message = "";
        var title = ""
        // Every branch below reassigns message, so this value only stands until the matching
        // branch runs.
        message = context.getString(R.string.ipsdk_guides_published_description)
        // "onboarding_tour" is checked before "smartTip", so a stepType containing both is handled
        // as an onboarding tour. For example, stepType "smartTip" with categoryIsPublished "0"
        // gets the unpublished-folder message and the tooltip title.
        if(stepType.contains("onboarding_tour")) {
            // This is a string comparison, so any value other than exactly "1", such as "true",
            // takes the unpublished branch.
            if(categoryIsPublished != "1") {
                message = context.getString(R.string.icsdk_guide_published_in_unpublished_folder_description)
                title = context.getString(R.string.icsdk_tutorial_guide_published_title)
            } else
                message = context.getString(R.string.icsdk_tutorial_guide_published_title)
        }else  if(stepType.contains("smartTip")) {
            if(categoryIsPublished != "1") {
                message = context.getString(R.string.icsdk_guide_published_in_unpublished_folder_description)
                title = context.getString(R.string.icsdk_tooltip_guide_published_title)
            } else
                message = context.getString(R.string.icsdk_tooltip_guide_published_title)
        } else {
            if(categoryIsPublished != "1") {
                message = context.getString(R.string.icsdk_guide_published_in_unpublished_folder_description)
                title = context.getString(R.string.ipsdk_guides_published_description)
            } else
                message = context.getString(R.string.ipsdk_guides_published_description)
        }

        showAlertDialog(context, title, message, positiveButtonText, null, okListener)
    }

    fun encodeBitmapToBase64(image: Bitmap): String? {
        var base64Image: String?
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // PNG is lossless, so Android ignores the quality value of 100 here.
            image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            // Base64.DEFAULT wraps the output with line breaks; callers that need a single line
            // must strip them. Any exception leads to a null result.
            base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        }catch (e: Exception) {
            base64Image = null
            if(debugLogging)
                Timber.e("Base64FromBitmap generation failed ==>> %s", e.message)
        }
        return base64Image
    }

    fun bitmapToRequestBody(image: Bitmap): RequestBody? {
        var requestBody: RequestBody?
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Compresses the bitmap fully in memory at quality 100 and wraps the bytes as an
            // OkHttp RequestBody. Any exception yields null.
            image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            requestBody = byteArrayOutputStream.toByteArray().toRequestBody("image/png".toMediaTypeOrNull())
        }catch (e: Exception) {
            requestBody= null
            if(debugLogging)
                Timber.e("RequestBody generation failed ==>> %s", e.message)
        }
        return requestBody
    }

    fun filePathToRequestBody(context: Context, filePath: String?): RequestBody? {
        var requestBody: RequestBody?
        try {
            // Decodes the whole file into a bitmap before re-encoding it. A null filePath makes
            // File(null) throw NullPointerException; that is caught here and returns null.
            val image = MediaStore.Images.Media.getBitmap(context.contentResolver, Uri.fromFile(File(filePath)))
            requestBody = bitmapToRequestBody(image);
        }catch (e: Exception) {
            requestBody= null
            if(debugLogging)
                Timber.e("RequestBody generation failed ==>> %s", e.message)
        }
        return requestBody
    }

    fun saveBitmapToCache(context: Context?, bitmapImage: Bitmap): String {
        val cw = ContextWrapper(context)
        val directory: File = cw.cacheDir

        // The file name is fixed, so each call overwrites the previous capture in the app's cache
        // directory.
        val mypath = File(directory, "capturedImage.jpg")

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        } catch (e: java.lang.Exception) {
            if(debugLogging)
                Timber.e("saveToInternalStorage failed ==>> %s", e.message)
        } finally {
            try {
                fos!!.close()
            } catch (e: IOException) {
                if(debugLogging)
                    Timber.e("saveToInternalStorage failed ==>> %s", e.message)
            }
        }
        // The path is returned whether or not the write succeeded; failures are only logged, and
        // only when debugLogging is on.
        return mypath.path
    }

    fun insertBeforeExtension(filename: String, toInsert: String): String {
        // The last dot is used as the split point. "photo.jpg" with "_1" gives "photo_1.jpg",
        // "archive.tar.gz" gives "archive.tar_1.gz", "README" gives "README_1", and ".bashrc"
        // gives "_1.bashrc".
        val dotIndex = filename.lastIndexOf(".")
        return if (dotIndex == -1) {
            // Filename has no extension
            filename + toInsert

        } else {
            // Split filename into two parts, append string, join again
            val first = filename.substring(0, dotIndex)
            val second = filename.substring(dotIndex)
            first + toInsert + second
        }
    }

    fun dpToPx(context: Context, dp: Int): Int {
        // The scale is the display's horizontal dpi divided by 160 (DENSITY_DEFAULT). For example,
        // an xdpi of 420 gives 2.625, so 16 dp rounds to 42 px.
        val density: Float = context.resources
            .displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        return Math.round(dp * density)
    }

    fun saveVideoToCache(context: Context?, body: ResponseBody): String? {
        val pathWhereCacheIsMade: File = ContextWrapper(context).cacheDir
        // Like the image cache, this uses one fixed file name, so each download replaces the
        // previous video.
        val mypath = File(pathWhereCacheIsMade, "step_video.mp4")
        // The outer try catches IOExceptions thrown by the close calls in the inner finally; those
        // also return null.
        try {
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val buffer = ByteArray(4096)
                // OkHttp reports -1 when the length is unknown. The value appears only in the
                // progress log, so the copy works either way.
                val fileSize = body.contentLength()
                var fileSizeDownloaded: Long = 0
                inputStream = body.byteStream()
                outputStream = FileOutputStream(mypath)
                while (true) {
                    val read: Int = inputStream.read(buffer)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(buffer, 0, read)
                    fileSizeDownloaded += read.toLong()
                    // This progress line is logged for every 4 KB chunk, regardless of
                    // debugLogging.
                    Timber.d("file download: $fileSizeDownloaded of $fileSize")
                }
                outputStream.flush()
                return mypath.path
            } catch (e: IOException) {

                if(debugLogging)
                    Timber.e("write file to storage failed %s", e.message)
                return null
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {

            if(debugLogging)
                Timber.e("write file to storage failed %s", e.message)
            return null
        }
    }

    fun getScreenWidth(activity: Activity): Int {
        val screenWidth: Int

        // On API 30 and above the window bounds are used. getInsetsIgnoringVisibility counts
        // system bars even while they are hidden.
        if (Build.VERSION.SDK_INT >= 30) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds
            val insets: Insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && activity.resources.configuration.smallestScreenWidthDp < 600) {
                // In landscape with smallestScreenWidthDp below 600, the left and right system-bar
                // insets are subtracted. For example, a width of 2400 with a right inset of 126
                // gives 2274. Other configurations return the full bounds width.
                screenWidth = bounds.width() - insets.right - insets.left
            } else {
                screenWidth = bounds.width()
            }
        } else {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            screenWidth = displayMetrics.widthPixels
        }
        return screenWidth
    }

    fun getScreenHeight(activity: Activity): Int {
        var screenHeight: Int
        if (Build.VERSION.SDK_INT >= 30) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds
            val insets: Insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

            // In landscape with smallestScreenWidthDp below 600, the full bounds height is
            // returned with no insets removed.
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && activity.resources.configuration.smallestScreenWidthDp < 600) {
                return bounds.height()
            }
            // In all other API 30+ cases only the bottom inset is subtracted. For example, a
            // height of 2400 with a bottom inset of 126 gives 2274. The top inset is not removed.
            screenHeight = bounds.height() - insets.bottom
        } else {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            screenHeight = displayMetrics.heightPixels
        }
        return screenHeight
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String?) =
        context.checkCallingOrSelfPermission(permission!!) == PackageManager.PERMISSION_GRANTED

    fun updateCounterColor(
        context: Context?,
        currentText: String?,
        counterTextView: AppCompatTextView, limit: Int
    ) {
        // The counter turns the warning colour once the length reaches the limit. With a limit of
        // 100, 100 characters show the warning and 99 show the secondary colour. Null text always
        // gets the secondary colour.
        if (currentText != null && currentText.length >= limit) {
            counterTextView.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.ilsdk_warning_progress_color
                )
            )
        } else {
            counterTextView.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.ilsdk_secondary_text_color
                )
            )
        }
    }

    fun tintMenuItem(item: MenuItem?, color: Int) = setMenuTitleColor(item, color)
    fun checkTextLimit(context: Context?, currentText: String?, counterTextView: AppCompatTextView, limit: Int) =
        updateCounterColor(context, currentText, counterTextView, limit)

    fun setMenuTitleColor(item: MenuItem?, color: Int) {
        if(item != null) {
            val spannableString = SpannableString(item.title)
            // The foreground-colour span covers the whole title. A null item leaves everything
            // unchanged.
            spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, 0)
            item.title = spannableString
        }
    }

    fun parseTourSettings(strTourSettings: String?): TourSettings? {
        var tourSettings: TourSettings? = null
        if(strTourSettings != null) {
            // Only null input is skipped. Malformed JSON makes Gson throw JsonSyntaxException, and
            // this method does not catch it.
            tourSettings = Gson().fromJson<TourSettings>(strTourSettings, TourSettings::class.java)
        }
        return tourSettings
    }

    fun getDrawableId(context: Context, image: String?): Int {
        // The name is matched against drawable resources in this app's package, for example
        // "ic_close" without an extension. getIdentifier returns 0 when no drawable has that name.
        return context.resources
            .getIdentifier(image, "drawable", context.packageName);
    }

    fun getTintedDrawable(context: Context?, toolIcon: Int, color: Int): Drawable? {
        // color is a colour resource id, resolved through ContextCompat.getColor, not an ARGB
        // value.
        val drawable = ContextCompat.getDrawable(context!!, toolIcon)
        val wrappedDrawable = DrawableCompat.wrap(drawable!!)
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, color))
        return drawable
    }

    // Whitespace Filter
    fun createWhitespaceFilter(editText: EditText): InputFilter {
        // Each call creates a new filter bound to the given EditText. The filter keeps its own
        // hasContent state, so one instance should not be shared between fields.
        return LeadingSpaceInputFilter(editText)
    }
}
