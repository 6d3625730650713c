/*
 * Wraps the category delete request as an Rx Single. Subscribing sends the request through the
 * shared service, and ApiReplyCallback hands the parsed reply to the subscriber.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse
import org.zenvenix.creator.restapi.model.DeleteCategoryBody
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class DeleteCategorySingle(
    private val repository: ApiRepository,
    private val body: DeleteCategoryBody?
) : Single.OnSubscribe<DeleteCategoryApiResponse> {
    override fun call(subscriber: SingleSubscriber<in DeleteCategoryApiResponse>) {
        try {
            // Each subscription sends a new request. If starting it throws, the exception is
            // logged and delivered as the subscriber's error instead of escaping.
            ApiRepository.mIPSDKServices.deleteCategory(body, ApiReplyCallback(repository, subscriber, DeleteCategoryApiResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
