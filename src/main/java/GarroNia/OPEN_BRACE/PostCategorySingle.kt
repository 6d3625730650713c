package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.CategoryPostApiResponse
import org.zenvenix.creator.restapi.model.CategoryPostBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class PostCategorySingle(
    private val repository: ApiRepository,
    private val body: CategoryPostBody?
) : Single.OnSubscribe<CategoryPostApiResponse> {
    override fun call(subscriber: SingleSubscriber<in CategoryPostApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.postCategory(body, PostCategoryCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class PostCategoryCallback(
        private val parent: PostCategorySingle,
        private val subscriber: SingleSubscriber<in CategoryPostApiResponse>
    ) : Callback<CategoryPostApiResponse> {
        override fun onResponse(call: Call<CategoryPostApiResponse>, response: Response<CategoryPostApiResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto CategoryPostApiResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), CategoryPostApiResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<CategoryPostApiResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
