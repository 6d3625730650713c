/*
 * Publishes a category from the given body and exposes the outcome as an rx Single. call() starts
 * the request with a callback that holds this instance and the subscriber, and turns any exception
 * thrown while starting it into onError. The callback delivers the body on success. On a failed
 * status it delivers a response parsed from a readable error body, and otherwise an error whose
 * message comes from that body.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.PublishCategoryApiResponse
import org.zenvenix.creator.restapi.model.PublishCategoryBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber

internal class PublishCategoryOnSubscribe(
    private val repository: ApiRepository,
    private val body: PublishCategoryBody?
) : Single.OnSubscribe<PublishCategoryApiResponse> {
    override fun call(subscriber: SingleSubscriber<in PublishCategoryApiResponse>) {
        try {
            val creatorService = ApiRepository.mIPSDKServices
            // body may be null; it goes to the service without a check, unlike the !! used by the
            // list requests.
            creatorService.publishCategory(body, PublishCategoryResponseCallback(this, subscriber))
        } catch (e: Exception) {
            subscriber.onError(e)
        }
    }

    class PublishCategoryResponseCallback(
        private val parent: PublishCategoryOnSubscribe,
        private val subscriber: SingleSubscriber<in PublishCategoryApiResponse>
    ) : Callback<PublishCategoryApiResponse?> {
        override fun onResponse(
            call: Call<PublishCategoryApiResponse?>,
            response: Response<PublishCategoryApiResponse?>
        ) {
            if (response.isSuccessful) {
                val resp = response.body()
                subscriber.onSuccess(resp)
            } else {
                assert(response.errorBody() != null)

                // getResponse takes the repository held by the outer instance, which is why the
                // callback keeps a parent reference.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    val resp = Gson().fromJson(
                        jsonResp.toString(),
                        PublishCategoryApiResponse::class.java
                    )
                    // A failed publish can still reach onSuccess here, so the parsed response is
                    // the only way to tell the two cases apart.
                    subscriber.onSuccess(resp)
                } else {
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

        override fun onFailure(call: Call<PublishCategoryApiResponse?>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
