/*
 * Sends a category delete request through the shared ApiRepository and reports the outcome to one
 * CategoryDeleteCallback. The request runs on a new thread and its result is observed on the main
 * thread. setResponseCallback must be called before a response arrives, because the lateinit
 * callback is only read inside the subscriber.
 */
package org.zenvenix.creator.feature.categorylist

import android.content.Context
import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.CategoryDeleteCallback
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse
import org.zenvenix.creator.restapi.model.DeleteCategoryBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryDeleteRepository(context: Context) {

    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var categoryDeleteResponseInterface: CategoryDeleteCallback

    fun setResponseCallback(mCategoryDeleteResponseInterface: CategoryDeleteCallback) {
        this.categoryDeleteResponseInterface = mCategoryDeleteResponseInterface
    }

    fun deleteCategory(
        categoryData: CategoryData,
        deleteCategoryBody: DeleteCategoryBody
    ) {
        // If deleteCategory returns null, the safe calls skip subscribing, so no callback ever
        // fires.
        apiService.deleteCategory(deleteCategoryBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<DeleteCategoryApiResponse>() {
                override fun onSuccess(value: DeleteCategoryApiResponse?) {
                    // Success needs a non-null response whose error is exactly false. A null or
                    // true error flag goes to onError with the first server message, or null when
                    // that list is missing or empty.
                    if (value != null && value.error == false)
                        categoryDeleteResponseInterface.onCategoryDeleted(value, categoryData)
                    else
                        categoryDeleteResponseInterface.onError(value?.message?.firstOrNull())
                }

                override fun onError(error: Throwable?) {
                    // Exceptions from the request pass their whole stack trace text, not just the
                    // message.
                    categoryDeleteResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
