/*
 * Exposes the category-list request as an rx Single. Subscribing forwards applicationId, parentId,
 * isPublish, limit, offset and type to the shared service, with a callback bound to this instance
 * and the subscriber. The callback passes on the body when the call succeeds. A readable error
 * body is parsed into the same response type and also counts as a success; otherwise the callback
 * signals onError with a message taken from the error body.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.CategoryListApiResponse
import org.zenvenix.creator.restapi.model.CategoryRequestData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber

internal class CategoryListOnSubscribe(
    private val repository: ApiRepository,
    private val data: CategoryRequestData?
) : Single.OnSubscribe<CategoryListApiResponse> {
    override fun call(subscriber: SingleSubscriber<in CategoryListApiResponse>) {
        val creatorService = ApiRepository.mIPSDKServices

        creatorService.getCategories(
            data!!.applicationId,
            data.parentId,
            data.isPublish,
            data.limit,
            data.offset,
            data.type,
            CategoryListResponseCallback(this, subscriber)
        )
    }

    /**
     * Category API callback
     */
    class CategoryListResponseCallback(
        private val parent: CategoryListOnSubscribe,
        private val subscriber: SingleSubscriber<in CategoryListApiResponse>
    ) : Callback<CategoryListApiResponse?> {
        override fun onResponse(
            call: Call<CategoryListApiResponse?>,
            response: Response<CategoryListApiResponse?>
        ) {
            if (response.isSuccessful) {
                val resp = response.body()
                subscriber.onSuccess(resp)
            } else {
                // Kotlin's assert only runs when JVM assertions are enabled, so without them a
                // null error body still reaches getResponse.
                assert(response.errorBody() != null)

                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    val resp = Gson().fromJson(
                        jsonResp.toString(),
                        CategoryListApiResponse::class.java
                    )
                    subscriber.onSuccess(resp)
                } else {
                    // Reached when getResponse gives null; the Throwable's message comes from
                    // getMessageFromResponse on the same error body.
                    subscriber.onError(
                        Throwable(
                            getMessageFromResponse(
                                parent.repository,
                                response.errorBody()
                            )
                        )
                    )
                }
            }
        }

        override fun onFailure(call: Call<CategoryListApiResponse?>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
