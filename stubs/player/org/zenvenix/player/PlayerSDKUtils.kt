// Stand-in for the player SDK's entry point (the real SDK can't be had): it plays a guide through
// the app's own IPSDKPlayerService and shows a guide through the app's IPSDKGuideDetailActivity.
package org.zenvenix.player

import GarroNia.OPEN_BRACE.Constants
import GarroNia.OPEN_BRACE.StepsHolder
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import org.zenvenix.creator.feature.IPSDKPlayerService
import org.zenvenix.creator.feature.details.activity.IPSDKGuideDetailActivity
import org.zenvenix.creator.restapi.model.TourPostTour

class PlayerSDKUtils {

    /** Plays the guide's steps from stepIndex over the current screen. */
    fun executeInlineSteps(activity: Activity, stepIndex: Int, tourJson: String) {
        val tour = Gson().fromJson(tourJson, TourPostTour::class.java)
        StepsHolder.steps = tour.steps.drop(stepIndex)
        val context = activity.applicationContext
        if (!IPSDKPlayerService.isServiceRunning()) {
            val intent = Intent(context, IPSDKPlayerService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }
        // The service registers its receiver when it starts, so the play event follows a moment later.
        Handler(Looper.getMainLooper()).postDelayed({
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent("event_play_inline_guide").putExtra(Constants.eventAction, "event_play_inline_guide")
            )
        }, 1000)
    }

    /** Shows a tutorial (onboarding) guide in the guide detail screen. */
    fun showTutorialView(activity: Activity, tourJson: String) {
        val tour = Gson().fromJson(tourJson, TourPostTour::class.java)
        activity.startActivity(
            Intent(activity, IPSDKGuideDetailActivity::class.java)
                .putExtra("tour_id", tour.tour_id.toString())
                .putExtra("tour_title", tour.tour_title)
        )
    }

    companion object {
        private val instance = PlayerSDKUtils()

        fun getInstance(): PlayerSDKUtils = instance
    }
}
