/*
 * Small helpers shared by the screens: local broadcasts, hiding the keyboard, and aliases that
 * forward network and file checks to NetworkChecker.
 */
package GarroNia.OPEN_BRACE

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.zenvenix.creator.util.CommonUtil

object AppUtil {

    /** Every receiver in the app registers with LocalBroadcastManager, so both names send there. */
    fun sendLocalBroadcast(context: Context?, intent: Intent) {
        // A null context sends nothing and reports nothing; the intent is delivered only inside
        // this process.
        context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }

    fun sendBroadcast(context: Context?, intent: Intent) = sendLocalBroadcast(context, intent)

    /**
     * When no view is given, the window's decor view stands in for it.
     */
    fun hideKeyboard(view: View?, activity: Activity) =
        CommonUtil.hideKeyboard(activity, view ?: activity.window.decorView)

    // The checks live in NetworkChecker; these are the names callers use for them here.
    @JvmField val NetworkChecker = GarroNia.OPEN_BRACE.NetworkChecker
    val networkChecker: NetworkChecker get() = NetworkChecker
    fun isNetworkAvailable(context: Context?) = NetworkChecker.isNetworkAvailable(context)
    fun isConnected(context: Context?) = NetworkChecker.isNetworkAvailable(context)
    fun getFileSizeMb(path: String?) = NetworkChecker.getFileSizeMb(path)
    /**
     * Returns megabytes, like getFileSizeMb, despite the shorter name.
     */
    fun getFileSize(path: String?) = NetworkChecker.getFileSizeMb(path)
    fun setInsets(view: View, activity: Activity) = NetworkChecker.attachTo(view, activity)
}
