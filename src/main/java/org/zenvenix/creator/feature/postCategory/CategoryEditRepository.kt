/*
 * Sends an edited category to the server and reports the result to a caller-supplied callback. The
 * callback must be set with setResponseInterface before editCategory's reply arrives, since the
 * lateinit field is read at that point. The work is subscribed on a new thread and observed on the
 * Android main thread.
 */
package org.zenvenix.creator.feature.postCategory

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.CategoryEditCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.EditCategoryBody

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryEditRepository(context: Context) {

    private val apiClient = ApiRepository.getInstance(context)
    /**
     * Set only through setResponseInterface; any delivery before that throws because the property
     * is still uninitialized.
     */
    private lateinit var categoryEditResponseInterface: CategoryEditCallback

    fun setResponseInterface(mCategoryEditResponseInterface: CategoryEditCallback) {
        categoryEditResponseInterface = mCategoryEditResponseInterface
    }

    fun editCategory(
        editCategoryBody: EditCategoryBody
    ) {
        // A null Single from the client skips the subscription entirely, so the callback hears
        // nothing.
        apiClient.editCategory(editCategoryBody)?.subscribeOn(Schedulers.newThread())?.observeOn(
            AndroidSchedulers.mainThread()
        )?.subscribe(object : SingleSubscriber<CategoryPostApiResponse>() {
            override fun onSuccess(t: CategoryPostApiResponse?) {
                // Success needs a non-null reply with error false; otherwise the first message, or
                // "null" for a missing reply, goes to onError.
                if (t != null && !t.error) {
                    categoryEditResponseInterface.onSuccess(t)
                } else {
                    categoryEditResponseInterface.onError(t?.message?.get(0).toString())
                }
            }

            override fun onError(error: Throwable?) {
                categoryEditResponseInterface.onError(error?.message)
            }
        })
    }


}
