/*
 * Performs an SSO login as an rx Single, holding the SSO token on the shared ApiClient only while
 * the request runs. call() stores the token and then sends the login body. The callback clears the
 * token after both a response and a failure. A failed status whose error body parses is delivered
 * as a LogInResponse success; otherwise onError carries a message from the body. Setup exceptions
 * are logged and reported as errors.
 */
package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.LogInResponse
import org.zenvenix.creator.restapi.model.SSOLoginBody
import org.zenvenix.creator.util.CommonUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class SsoLoginOnSubscribe(
    private val repository: ApiRepository,
    private val ssoToken: String?,
    private val body: SSOLoginBody?
) : Single.OnSubscribe<LogInResponse> {
    override fun call(singleSubscriber: SingleSubscriber<in LogInResponse>) {
        try {
            // The SSO token is stored on the ApiClient before the request starts; if there is no
            // client, it is silently skipped.
            ApiClient.getInstance(getContext(repository))?.setGoogleToken(ssoToken)
            val creatorService = ApiRepository.mIPSDKServices
            creatorService.ssoLogin(body, SsoLoginCallback(this, singleSubscriber))
        } catch (e: Exception) {
            Timber.e(e)
            singleSubscriber.onError(e)
        }
    }

    class SsoLoginCallback(
        private val parent: SsoLoginOnSubscribe,
        private val subscriber: SingleSubscriber<in LogInResponse>
    ) : Callback<LogInResponse?> {
        override fun onResponse(
            call: Call<LogInResponse?>,
            response: Response<LogInResponse?>
        ) {
            if (response.isSuccessful) {
                val resp = response.body()
                subscriber.onSuccess(resp)
            } else {
                // No assert comes before this, unlike the other callbacks; a null error body goes
                // straight to getResponse.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    jsonResp.toString()
                    val resp =
                        Gson().fromJson(jsonResp.toString(), LogInResponse::class.java)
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
            // Runs after the subscriber has been notified on both branches, so the token is still
            // set while onSuccess or onError executes.
            ApiClient.getInstance(getContext(parent.repository))?.clearGoogleToken()
        }

        override fun onFailure(call: Call<LogInResponse?>, t: Throwable) {
            // Failure details are logged only when CommonUtil.debugLogging is on. The token is
            // cleared before onError, the reverse of the order in onResponse.
            if (CommonUtil.debugLogging) {
                Timber.e("SSO logInBody API Response Failure ==>> " + t.message)
            }
            ApiClient.getInstance(getContext(parent.repository))?.clearGoogleToken()
            subscriber.onError(t)
        }
    }
}
