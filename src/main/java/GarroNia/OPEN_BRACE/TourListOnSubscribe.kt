/*
 * Fetches a list of tours for the given request data as an rx Single. The data object is passed
 * whole to the service rather than split into fields. The nested callback resolves the request
 * like the other list requests: the body on success, a parsed error body as a success, or an error
 * whose message comes from the error body.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.TourListApiObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber

internal class TourListOnSubscribe(
    private val repository: ApiRepository,
    private val data: GuideRequestData?
) : Single.OnSubscribe<TourListApiObject> {
    override fun call(singleSubscriber: SingleSubscriber<in TourListApiObject>) {
        val creatorService = ApiRepository.mIPSDKServices
        // There is no null check or try/catch here: data goes through as given, and any exception
        // from starting the call leaves this method.
        creatorService.getTours(data, TourListResponseCallback(this, singleSubscriber))
    }

    class TourListResponseCallback(
        private val parent: TourListOnSubscribe,
        private val subscriber: SingleSubscriber<in TourListApiObject>
    ) : Callback<TourListApiObject?> {
        override fun onResponse(
            call: Call<TourListApiObject?>,
            response: Response<TourListApiObject?>
        ) {
            if (response.isSuccessful) {
                val resp = response.body()
                subscriber.onSuccess(resp)
            } else {
                assert(response.errorBody() != null)

                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    val resp = Gson().fromJson(
                        jsonResp.toString(),
                        TourListApiObject::class.java
                    )
                    // A failed status still reaches onSuccess when the error body yields JSON, so
                    // callers can receive a TourListApiObject from a failed request.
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

        override fun onFailure(call: Call<TourListApiObject?>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
