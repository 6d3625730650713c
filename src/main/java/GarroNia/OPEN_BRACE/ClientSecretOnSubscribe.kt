/*
 * Fetches a client secret for a client id as an rx Single. Unlike the other requests here it needs
 * no repository. A non-successful reply is always an error, because the callback never tries to
 * parse the error body into a response.
 */
package GarroNia.OPEN_BRACE

import android.util.Log
import org.zenvenix.creator.restapi.model.ClientSecretApiResponse
import org.zenvenix.creator.restapi.model.ClientSecretBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber

internal class ClientSecretOnSubscribe(
    private val clientId: String?,
    private val body: ClientSecretBody?
) : Single.OnSubscribe<ClientSecretApiResponse?> {
    override fun call(subscriber: SingleSubscriber<in ClientSecretApiResponse?>) {
        val creatorService = ApiRepository.mIPSDKServices
        // clientId and body are passed through without checks; nulls are left to the service call.
        creatorService.getClientSecret(clientId, body, ClientSecretCallback(subscriber))
    }

    class ClientSecretCallback(private val subscriber: SingleSubscriber<in ClientSecretApiResponse?>) :
        Callback<ClientSecretApiResponse?> {
        override fun onResponse(
            call: Call<ClientSecretApiResponse?>,
            response: Response<ClientSecretApiResponse?>
        ) {
            if (response.isSuccessful) {
                val clientSecretApiResponse = response.body()
                subscriber.onSuccess(clientSecretApiResponse)
            } else {
                // Only the HTTP status code is logged; the error body is not read. The subscriber
                // gets an HttpException carrying the response's code and message.
                Log.e("error", "Failed to getClientSecret Error code" + response.code())
                subscriber.onError(HttpException(response))
            }
        }

        override fun onFailure(call: Call<ClientSecretApiResponse?>, t: Throwable) {
            // Network or processing failures reach the subscriber as the original Throwable,
            // separate from the HttpException used for non-success codes.
            subscriber.onError(t)
        }
    }
}
