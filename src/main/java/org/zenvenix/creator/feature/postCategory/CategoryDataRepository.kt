/*
 * Creates a category on the server through the shared API client and hands the outcome to one
 * registered callback. Call setResponseInterface before postCategory, because the callback field
 * is lateinit and is read when the reply arrives. The request runs on a new thread, and both the
 * success and error paths are delivered on the Android main thread.
 */
package org.zenvenix.creator.feature.postCategory

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.CategoryCreateCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryDataRepository(context: Context) {

    private val apiClient = ApiRepository.getInstance(context)
    /**
     * Holds the only receiver of results; reading it before setResponseInterface has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var categoryDataResponseInterface: CategoryCreateCallback

    fun setResponseInterface(categoryDataResponseInterface: CategoryCreateCallback) {
        this.categoryDataResponseInterface = categoryDataResponseInterface
    }

    fun postCategory(
        categoryPostBody: CategoryPostBody
    ) {
        // If the client returns no Single, nothing is subscribed and neither callback is ever
        // invoked.
        apiClient.postCategory(categoryPostBody)?.subscribeOn(Schedulers.newThread())?.observeOn(
            AndroidSchedulers.mainThread()
        )?.subscribe(object : SingleSubscriber<CategoryPostApiResponse>() {
            override fun onSuccess(t: CategoryPostApiResponse?) {
                // A null reply or one flagged as error goes to onError with the first server
                // message; for a null reply that text becomes the string "null".
                if (t != null && !t.error) {
                    categoryDataResponseInterface.onCategoryCreated(t)
                } else {
                    categoryDataResponseInterface.onError(t?.message?.get(0).toString())
                }
            }

            override fun onError(error: Throwable?) {
                categoryDataResponseInterface.onError(error?.message)
            }
        })
    }


}
