/*
 * Helpers that the screen tests share. They open the home activity with a signed-in owner and
 * wait, through awaitMain, for fragments, list rows and alerts to appear.
 */
package org.zenvenix.creator.feature

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.categorylist.CategoryListFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.creator.util.CreatorApplication
import java.time.Duration

/** The home activity as the app opens it, once the root category list it reaches is on top. */
fun openHomeAtCategories(rule: BackendRule): IPSDKHomeDialogActivity {
    // openHome alone keeps any saved screen in place, which aSavedGuideListIsOpenedAgain uses;
    // clearing it first lets the home reach its root list.
    CreatorApplication.clearSavedState()
    return openHome(rule).also { top<CategoryListFragment>(it) }
}

/**
 * Signs the seeded creator in as an organization owner (the role that sees every action), keeps
 * the session and starts the home activity.
 */
fun openHome(rule: BackendRule): IPSDKHomeDialogActivity {
    // Overrides the role on the user that signIn already saved, then saves that user again.
    val owner = rule.signIn().apply { role = "owner"; original_role = "owner" }
    AppSessionManager(RuntimeEnvironment.getApplication()).apply { saveUser(owner); isLoggedIn = true }
    return Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java).setup().get()
}

/** The screen on top of the home container once it is there. */
inline fun <reified T : Fragment> top(home: IPSDKHomeDialogActivity): T =
    awaitMain { home.supportFragmentManager.findFragmentById(R.id.container) as? T }

/** Row [index] of the list [listId] once it holds more than [index] rows. */
fun row(screen: Fragment, listId: Int, index: Int): View {
    val list = screen.requireView().findViewById<RecyclerView>(listId)
    return awaitMain {
        // The list is not laid out on its own here, so each try scrolls toward the row and lays
        // the list out at 1080 by 4000 px. The holder stays null until row index is bound, and
        // asking for a row past the loaded ones scrolls to the last one.
        list.scrollToPosition(minOf(index, list.adapter!!.itemCount - 1))
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        list.findViewHolderForAdapterPosition(index)?.itemView
    }
}

fun rowCount(screen: Fragment, listId: Int): Int =
    screen.requireView().findViewById<RecyclerView>(listId).adapter!!.itemCount

/** Lets posted work that is [ms] away run (debounces, delayed dialogs). */
fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The alert shown last, with [text] as its message. */
fun alert(text: String): AlertDialog = awaitMain {
    // A latest alert that is hidden or has another message does not count, so the wait goes on
    // until the expected one shows.
    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).message?.toString() == text }
}

fun AlertDialog.press(button: Int = DialogInterface.BUTTON_POSITIVE) {
    getButton(button).performClick()
    // Runs what the click posted, such as the dialog's listener and its dismissal, before the test
    // goes on.
    shadowOf(Looper.getMainLooper()).idle()
}
