package GarroNia.OPEN_BRACE

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.io.File
import org.zenvenix.creator.util.CommonUtil

/** Connectivity and file-size checks made before uploads, and the keyboard behaviour of forms. */
object NetworkChecker {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** Size of the file in megabytes; 0 when it is missing or empty. */
    fun getFileSizeMb(path: String?): Float =
        if (path == null) 0f else File(path).length() / (1024f * 1024f)

    /** Touching anything but a text field in the form hides the soft keyboard. */
    fun attachTo(view: View, activity: Activity) {
        if (view !is EditText) {
            view.setOnTouchListener { v, _ ->
                CommonUtil.hideKeyboard(activity, v)
                false
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) attachTo(view.getChildAt(i), activity)
        }
    }

    // Other names callers use for the members above.
    fun isConnected(context: Context?) = isNetworkAvailable(context)
    fun fileSizeMb(path: String?) = getFileSizeMb(path)
    fun getFileSizeInMb(path: String?) = getFileSizeMb(path)
    fun setupUI(view: View, activity: Activity) = attachTo(view, activity)
}
