/*
 * Gives each screen the same ways to swap fragments in the activity's container, show alerts, hand
 * back its state, and refresh when it returns to the top. The home activity drives these hooks,
 * calling onBackStackChanged, saveState and onBackPressed on whichever screen is current. Most of
 * the helpers are aliases of two transactions and one alert.
 */
package GarroNia.OPEN_BRACE

import android.os.Bundle
import androidx.fragment.app.Fragment
import org.zenvenix.creator.R
import org.zenvenix.creator.util.CommonUtil

/**
 * Base of the screens shown in the home activity's container: fragment transactions that put a
 * back-stack entry named by the tag (or none, for a root screen), user messages, and the hooks the
 * activity calls.
 */
open class BaseFragment : Fragment() {

    /** With [addToBackStack] false the fragment becomes the root: Back on it leaves the activity. */
    fun replaceFragment(containerId: Int, fragment: Fragment, tag: String? = null, addToBackStack: Boolean = true) {
        // requireActivity throws if the fragment is detached. commit runs later on the main
        // thread, and throws if the activity has already saved its state.
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(containerId, fragment, tag)
            .apply { if (addToBackStack) addToBackStack(tag) }
            .commit()
    }

    /**
     * Unlike replace, add leaves the fragment below in place with its view, so both stay alive.
     * The transaction always goes on the back stack, so Back removes the added fragment.
     */
    fun addFragment(containerId: Int, fragment: Fragment, tag: String?) {
        requireActivity().supportFragmentManager.beginTransaction()
            .add(containerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * Targets R.id.container, so it only works in activities whose layout has that id.
     */
    fun addFragment(fragment: Fragment, tag: String?) = addFragment(R.id.container, fragment, tag)

    // Other names callers use for the two transactions above.
    fun showFragment(containerId: Int, fragment: Fragment, tag: String? = null) = replaceFragment(containerId, fragment, tag)
    /**
     * Like showFragment, this always adds a back-stack entry, because addToBackStack keeps its
     * default of true.
     */
    fun pushFragment(containerId: Int, fragment: Fragment, tag: String?) = replaceFragment(containerId, fragment, tag)
    fun showFragmentWithTag(fragment: Fragment, tag: String?) = addFragment(fragment, tag)
    fun loadFragment(fragment: Fragment, tag: String?) = addFragment(fragment, tag)

    /** Shows the text in an alert with an OK button. */
    fun showMessage(message: String?) = CommonUtil.showOkAlert(activity, message)

    // Other names callers use for showMessage.
    fun showError(message: String?) = showMessage(message)
    fun showErrorMessage(message: String?) = showMessage(message)
    fun showInfoMessage(message: String?) = showMessage(message)
    fun showMessageText(message: String?) = showMessage(message)
    fun showSuccessMessage(message: String?) = showMessage(message)

    /** The state the home activity keeps when it closes on this screen: the screen's arguments. */
    fun saveState(): Bundle = arguments ?: Bundle()
    /**
     * Returns the arguments Bundle itself when there is one, so writing into the result changes
     * the fragment's arguments. Otherwise it returns a new empty Bundle.
     */
    fun getStateBundle(): Bundle? = saveState()

    /** Called by the home activity when a back-stack change leaves this fragment on top. */
    fun onBackStackChanged() {
        // All five hooks run in this order, so a screen that overrides more than one refreshes
        // more than once.
        onFragmentResumed()
        onFragmentVisible()
        onReload()
        refreshScreen()
        refreshToolbar()
    }

    // The screens override the one of these they use to refresh themselves when back on top.
    open fun onFragmentResumed() {}
    open fun onFragmentVisible() {}
    open fun onReload() {}
    open fun refreshScreen() {}
    open fun refreshToolbar() {}

    /** The home activity calls this on the edit screens that handle back themselves. */
    open fun onBackPressed() {}
}
