/*
 * Announces step changes by a local broadcast, and reopens the home activity on a guide's step
 * list.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.content.Intent
import org.zenvenix.creator.feature.home.view.IPSDKHomeDialogActivity

/** Tells the app that a guide's steps changed, and brings the guide's step list back. */
object EventTracker {

    /**
     * Only receivers registered for the action Constants.stepCountKey hear this; the intent
     * carries no extras.
     */
    fun notifyStepsChanged(context: Context) =
        AppUtil.sendLocalBroadcast(context, Intent(Constants.stepCountKey))

    /** The home activity shows the step list for this navigation, over the root category list. */
    fun notifyTourUpdated(context: Context, tourId: String, title: String?) {
        // CLEAR_TOP with SINGLE_TOP finishes anything above an existing home activity and gives it
        // this intent through onNewIntent, instead of creating a second one. Without
        // FLAG_ACTIVITY_NEW_TASK, the context must be an activity.
        context.startActivity(
            Intent(context, IPSDKHomeDialogActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(Constants.navigationTypeKey, Constants.navigateToStepListAction)
                .putExtra(Constants.tourIdKey, tourId)
                .putExtra(Constants.tourTitleKey, title)
        )
    }
}
