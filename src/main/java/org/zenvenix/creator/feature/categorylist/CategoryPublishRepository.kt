/*
 * Publishes a category through the shared ApiRepository and reports the result to a
 * PublishCategoryCallback on the main thread. The caller's position and CategoryData are passed
 * back alongside the response. The callback must be set through setResponseCallback before the
 * response arrives, because it is a lateinit field read only in the subscriber.
 */
package org.zenvenix.creator.feature.categorylist

import android.content.Context
import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.PublishCategoryCallback
import org.zenvenix.creator.restapi.model.CategoryData
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse
import org.zenvenix.creator.restapi.model.PublishCategoryBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryPublishRepository(context: Context) {

    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var categoryPublishResponseInterface: PublishCategoryCallback

    fun setResponseCallback(mCategoryPublishResponseInterface: PublishCategoryCallback) {
        this.categoryPublishResponseInterface = mCategoryPublishResponseInterface
    }

    fun publishCategory(
        position: Int,
        categoryData: CategoryData,
        publishCategoryBody: PublishCategoryBody
    ) {
        // A null observable from publishCategory means nothing is subscribed and no callback runs.
        apiService.publishCategory(publishCategoryBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<PublishCategoryApiResponse>() {
                override fun onSuccess(value: PublishCategoryApiResponse?) {
                    // Only a non-null response with error exactly false counts as success, and
                    // then position and categoryData are passed back unchanged.
                    if (value != null && value.error == false)
                        categoryPublishResponseInterface.onCategoryPublished(value, position, categoryData)
                    else
                        categoryPublishResponseInterface.onError(value?.message?.get(0).toString())
                }

                override fun onError(error: Throwable?) {
                    // Request exceptions send the full stack trace text to the callback.
                    categoryPublishResponseInterface.onError(error?.stackTraceToString())
                }
            })
    }
}
