package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class PostCategorySingle(
    private val repository: ApiRepository,
    private val body: CategoryPostBody?
) : Single.OnSubscribe<CategoryPostApiResponse> {
    override fun call(subscriber: SingleSubscriber<in CategoryPostApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.postCategory(body, ApiReplyCallback(repository, subscriber, CategoryPostApiResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
