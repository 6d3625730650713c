/*
 * Requests a CDN signature for the given signature string and delivers it through an rx Single.
 * Unlike the list requests, setup is wrapped in try/catch, so an exception while getting the
 * service or starting the call is logged and passed to onError. The nested callback maps a success
 * body, or a parsed error body, to onSuccess, and everything else to onError.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.CDNSignatureResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

/**
 * API call for CDN Signature
 */
internal class CdnSignatureOnSubscribe(
    private val repository: ApiRepository,
    private val signature: String?
) : Single.OnSubscribe<CDNSignatureResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in CDNSignatureResponse>) {
        try {
            val creatorService = ApiRepository.mIPSDKServices
            creatorService.getCdnSignature(signature, CdnSignatureCallback(this, singleSubscriber))
        } catch (e: Exception) {
            Timber.e(e)
            singleSubscriber.onError(e)
        }
    }

    class CdnSignatureCallback(
        private val parent: CdnSignatureOnSubscribe,
        private val subscriber: SingleSubscriber<in CDNSignatureResponse>
    ) : Callback<CDNSignatureResponse?> {
        override fun onResponse(
            call: Call<CDNSignatureResponse?>,
            response: Response<CDNSignatureResponse?>
        ) {
            if (response.isSuccessful) {
                val resp = response.body()
                // Retrofit's body() can be null on a successful reply with no content; it is
                // passed on as is.
                subscriber.onSuccess(resp)
            } else {
                assert(response.errorBody() != null)

                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    val resp =
                        Gson().fromJson(jsonResp.toString(), CDNSignatureResponse::class.java)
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

        override fun onFailure(call: Call<CDNSignatureResponse?>, t: Throwable) {
            // Retrofit reports transport failures here, such as no connection or a success body
            // that cannot be converted. They are logged and then forwarded unchanged.
            Timber.e("cdnSignatureResponse API Response Failure ==>> " + t.message)
            subscriber.onError(t)
        }
    }
}
