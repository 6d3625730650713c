/*
 * Signs in through the home activity, opens the profile from the root category list's menu, and
 * checks what the profile changes: logging out and switching to player mode. openProfile waits for
 * the category list and then for the profile name, so each test starts on a profile screen already
 * shown. Both tests end by checking that a new home activity was started.
 */
package org.zenvenix.creator.feature.profile

import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.ColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.zenvenix.creator.BackendRule
import org.zenvenix.creator.R
import org.zenvenix.creator.awaitMain
import org.zenvenix.creator.feature.categorylist.CategoryListFragment
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity
import org.zenvenix.creator.util.AppSessionManager

/** The profile screen, opened from the root category list after a login. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val rule = BackendRule()
    /**
     * Builds a new AppSessionManager on every read, after the profile has made its changes.
     */
    private val session get() = AppSessionManager(RuntimeEnvironment.getApplication())

    private fun openProfile(): AppCompatActivity {
        val activity = Robolectric.buildActivity(IPSDKHomeDialogActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edt_LoginScreen_emailField).setText("creator@zenvenix.test")
        activity.findViewById<EditText>(R.id.edt_LoginScreen_passwordField).setText("creator-pass1")
        activity.findViewById<View>(R.id.btLogin).performClick()
        // No looper idle after the click; awaitMain does the waiting for the category list.
        awaitMain { activity.supportFragmentManager.findFragmentById(R.id.container) as? CategoryListFragment }
        // the root category list offers the profile through its logout menu item
        shadowOf(activity).clickMenuItem(R.id.ipsdk_action_logout)
        awaitMain { activity.findViewById<View>(R.id.tv_profilePage_name) }
        return activity
    }

    @Test
    fun logoutAsksThenEndsTheSessionAndRestartsHome() {
        val activity = openProfile()
        assertEquals("Carla Creator", activity.findViewById<android.widget.TextView>(R.id.tv_profilePage_name).text.toString())
        // the organization has no logo: no spinner
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logo_progressbar).visibility)
        activity.findViewById<View>(R.id.iv_profilePage_logoutLabel).performClick()
        val ok = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
        // Idling lets the dialog finish showing before the button's colour is read.
        shadowOf(Looper.getMainLooper()).idle()
        // 4.5:1 against white is the WCAG AA contrast minimum for normal text.
        assertTrue(ColorUtils.calculateContrast(ok.currentTextColor, Color.WHITE) >= 4.5)
        ok.performClick()
        awaitMain { activity.takeIf { it.isFinishing } }
        // Confirming clears the stored user, finishes the activity and starts a new home activity.
        assertNull(session.user)
        assertEquals(IPSDKHomeDialogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The logout event reaches the backend only after a wait, so the events table is awaited.
        assertTrue(awaitMain { rule.backend.table("events").takeIf { it.size() > 0 } }.toString().contains("mi_logout"))
    }

    @Test
    fun playerModeStoresTheModeAndTheUserRole() {
        val activity = openProfile()
        // Toggling the switch stores player mode, sets the user's role to "user" and restarts the
        // home activity.
        activity.findViewById<SwitchCompat>(R.id.switch_profilePage_playerModeSwitch).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(session.isPlayerMode)
        assertEquals("user", session.user.role)
        assertEquals(IPSDKHomeDialogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
