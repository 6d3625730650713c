/*
 * Application entry point: on start it records itself as the shared instance and registers
 * ActivityHolder for activity lifecycle callbacks. Its companion gives static access to the API
 * repository. It also holds a saved screen state in memory only, so that state is lost when the
 * process ends.
 */
package org.zenvenix.creator.util

import GarroNia.OPEN_BRACE.ActivityHolder
import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.CloudRestApi
import android.app.Application
import android.os.Bundle

class CreatorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must run first: instance is lateinit, so calling getApiRepository before onCreate
        // throws.
        instance = this
        activityLifecycleCallback = ActivityHolder
        registerActivityLifecycleCallbacks(ActivityHolder)
    }

    fun resetSavedState() = clearSavedState()

    companion object {
        lateinit var instance: CreatorApplication

        /** The screen to bring back when the home activity reopens: its class name and arguments. */
        @JvmField
        var savedFragmentName: String? = null
        @JvmField
        var savedBundle: Bundle? = null

        /** Tracks the current activity for the capture and the player. */
        var activityLifecycleCallback: ActivityLifecycleCallbacks? = null

        @JvmStatic
        fun clearSavedState() {
            savedFragmentName = null
            savedBundle = null
        }

        fun getApiRepository(): ApiRepository = ApiRepository.getInstance(instance)

        // Returns the same object as getApiRepository, typed as CloudRestApi.
        fun getRestApi(): CloudRestApi = getApiRepository()

        fun getCloud(): CloudRestApi = getApiRepository()

        /** Player mode starts from the player's guide list, not from a saved creator screen. */
        fun onPlayerModeEnabled() = clearSavedState()
    }
}
