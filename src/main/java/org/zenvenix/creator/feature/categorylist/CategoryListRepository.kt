/*
 * Loads categories from the shared ApiRepository and hands them to one CategoryListCallback on the
 * main thread. Both fetch methods send the same getCategories request on a new thread and treat a
 * null category list as an error. fetchCategories also maps server code 1007 to onSessionExpired,
 * while fetchCategoryList reports that case as a plain error. setResponseCallback must run first,
 * since the lateinit callback is read only when a response arrives.
 */
package org.zenvenix.creator.feature.categorylist

import android.content.Context
import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.CategoryListCallback
import org.zenvenix.creator.restapi.model.CategoryListApiResponse
import org.zenvenix.creator.restapi.model.CategoryRequestData
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CategoryListRepository(context: Context) {

    private val apiService: ApiRepository = ApiRepository.getInstance(context)
    private lateinit var categoryListResponseInterface: CategoryListCallback

    fun setResponseCallback(mCategoryListResponseInterface: CategoryListCallback) {
        this.categoryListResponseInterface = mCategoryListResponseInterface
    }
    fun fetchCategories(categoryRequestData: CategoryRequestData) {
        // If getCategories returns null, the safe calls skip subscribing and no callback fires.
        apiService.getCategories(categoryRequestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CategoryListApiResponse>() {
                override fun onSuccess(value: CategoryListApiResponse?) {
                    // The 1007 check is reached only when the response is null or error is true,
                    // and a null response has no code. For example, error true with code 1007
                    // calls onSessionExpired, while error true with code 500 calls onError with
                    // the first message.
                    if (value != null && !value.error)
                        // A missing category list is reported as an error.
                        value.data?.categories?.let { categoryListResponseInterface.onCategoriesLoaded(it) } ?: categoryListResponseInterface.onError(value.message?.firstOrNull())
                    else if(value?.code == 1007)
                        categoryListResponseInterface.onSessionExpired()
                    else
                        categoryListResponseInterface.onError(value?.message?.firstOrNull())
                }

                override fun onError(error: Throwable?) {
                    // Only the throwable's message is passed, and it can be null.
                    categoryListResponseInterface.onError(error?.message)
                }
            })
    }

    fun fetchCategoryList(categoryRequestData: CategoryRequestData) {
        apiService.getCategories(categoryRequestData)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<CategoryListApiResponse>() {
                override fun onSuccess(value: CategoryListApiResponse?) {
                    // Same success path as fetchCategories, but a failed response with code 1007
                    // goes to onError like any other failure.
                    if (value != null && !value.error)
                        value.data?.categories?.let { categoryListResponseInterface.onCategoriesLoaded(it) } ?: categoryListResponseInterface.onError(value.message?.firstOrNull())
                    else
                        categoryListResponseInterface.onError(value?.message?.firstOrNull())
                }

                override fun onError(error: Throwable?) {
                    categoryListResponseInterface.onError(error?.message)
                }
            })
    }
}
