/*
 * Wraps the category edit request as an Rx Single. Subscribing sends the body, and
 * ApiReplyCallback delivers the parsed reply to the subscriber.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.EditCategoryBody
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class EditCategorySingle(
    private val repository: ApiRepository,
    private val body: EditCategoryBody?
) : Single.OnSubscribe<CategoryPostApiResponse> {
    override fun call(subscriber: SingleSubscriber<in CategoryPostApiResponse>) {
        try {
            // Every subscription issues a fresh request. A throw while starting it is logged and
            // passed to onError instead of escaping.
            ApiRepository.mIPSDKServices.editCategory(body, ApiReplyCallback(repository, subscriber, CategoryPostApiResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
