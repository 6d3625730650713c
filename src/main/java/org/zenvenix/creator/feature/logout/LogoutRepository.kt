/*
 * Sends a logout request through CloudRestApi on a new thread and reports the result on the
 * Android main thread through a StatusCallback, which must be set beforehand with
 * setLogoutInterface.
 */
package org.zenvenix.creator.feature.logout

import GarroNia.OPEN_BRACE.CloudRestApi
import GarroNia.OPEN_BRACE.StatusCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.LogoutResponse
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LogoutRepository(context: Context) {
    private val api: CloudRestApi = CloudRestApi.getInstance(context)
    private lateinit var mLogoutInterface: StatusCallback

    fun setLogoutInterface(logoutInterface: StatusCallback) {
        mLogoutInterface = logoutInterface
    }

    fun logout() {
        api.logout()?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogoutResponse>() {

                override fun onSuccess(value: LogoutResponse?) {
                    // A null response matches neither branch, so no callback fires; error=true
                    // maps to onFailure, which is separate from onError, used for thrown failures.
                    if (value != null)
                        if (!value.error) {
                            mLogoutInterface.onSuccess()
                        } else mLogoutInterface.onFailure()

                }

                override fun onError(error: Throwable?) {
                    mLogoutInterface.onError(error?.message)
                }

            })
    }

}
