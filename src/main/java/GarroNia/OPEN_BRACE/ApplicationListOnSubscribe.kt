/*
 * Wraps the paged application-list request in an rx Single: subscribing sends the request data's
 * limit, offset, organization_id and type to the shared service, and the nested callback reports
 * exactly one result. A non-successful reply whose error body yields JSON is parsed into the same
 * response type and delivered as a success. Only otherwise does the subscriber get an error.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.AllApplicationApiResponse
import org.zenvenix.creator.restapi.model.ApplicationRequestData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber

internal class ApplicationListOnSubscribe(
    private val repository: ApiRepository,
    private val data: ApplicationRequestData?
) : Single.OnSubscribe<AllApplicationApiResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in AllApplicationApiResponse>) {
        // The service comes from ApiRepository's shared member. The repository passed in is used
        // only by the callback, to read error bodies.
        val creatorService = ApiRepository.mIPSDKServices

        creatorService.getApplications(
            data!!.limit,
            data.offset,
            data.organization_id,
            data.type,
            ApplicationListCallback(this, singleSubscriber)
        )
    }

    class ApplicationListCallback(
        private val parent: ApplicationListOnSubscribe,
        private val subscriber: SingleSubscriber<in AllApplicationApiResponse>
    ) : Callback<AllApplicationApiResponse?> {
        override fun onResponse(
            call: Call<AllApplicationApiResponse?>,
            response: Response<AllApplicationApiResponse?>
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
                        AllApplicationApiResponse::class.java
                    )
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

        override fun onFailure(call: Call<AllApplicationApiResponse?>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
