/*
 * Wraps the forgot-password request as an Rx Single. Subscribing sends the email through the
 * shared service, and ApiReplyCallback delivers the reply.
 */
package GarroNia.OPEN_BRACE

import org.zenvenix.creator.restapi.model.ForgotPasswordResponse
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class ForgotPasswordSingle(
    private val repository: ApiRepository,
    private val email: String?
) : Single.OnSubscribe<ForgotPasswordResponse> {
    override fun call(subscriber: SingleSubscriber<in ForgotPasswordResponse>) {
        try {
            // Each subscription sends a new request. A throw while starting it is logged and
            // reported through onError.
            ApiRepository.mIPSDKServices.forgotPassword(email, ApiReplyCallback(repository, subscriber, ForgotPasswordResponse::class.java))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }
}
