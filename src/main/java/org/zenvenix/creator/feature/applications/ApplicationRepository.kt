/*
 * Fetches the application list for an ApplicationRequestData through ApiRepository and reports the
 * result to the ApplicationDataCallback given to setResponseInterface, which must be set before a
 * response arrives. The request is subscribed on a new thread and the callback runs on the main
 * thread. A response without the error flag yields its applications list. An error response with
 * code 1007 yields onFinished. Anything else, including a null response, yields onError with the
 * first message as text.
 */
package org.zenvenix.creator.feature.applications

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.ApplicationDataCallback
import android.content.Context
import org.zenvenix.creator.restapi.model.AllApplicationApiResponse
import org.zenvenix.creator.restapi.model.ApplicationData
import org.zenvenix.creator.restapi.model.ApplicationRequestData
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class ApplicationRepository(context: Context) {
    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var applicationResponseInterface: ApplicationDataCallback

    fun setResponseInterface(applicationResponseInterface: ApplicationDataCallback) {
        this.applicationResponseInterface = applicationResponseInterface
    }

    internal fun fetchApplications(applicationRequestData: ApplicationRequestData) {
        apiService.getApplications(applicationRequestData)?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<AllApplicationApiResponse>() {
                override fun onSuccess(value: AllApplicationApiResponse?) {
                    if (value != null && !value.error) {
                        applicationResponseInterface.onSuccess(value.data?.applications as MutableList<ApplicationData>)
                    } else if (value != null && value.code == 1007) {
                        applicationResponseInterface.onFinished()
                    }
                    else
                        applicationResponseInterface.onError(value?.message?.get(0).toString())
                }

                override fun onError(error: Throwable?) {
                    applicationResponseInterface.onError(error?.message)
                }
            })
    }
}
