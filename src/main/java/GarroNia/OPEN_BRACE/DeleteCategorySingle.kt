package GarroNia.OPEN_BRACE

import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.DeleteCategoryApiResponse
import org.zenvenix.creator.restapi.model.DeleteCategoryBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import rx.Single
import rx.SingleSubscriber
import timber.log.Timber

internal class DeleteCategorySingle(
    private val repository: ApiRepository,
    private val body: DeleteCategoryBody?
) : Single.OnSubscribe<DeleteCategoryApiResponse> {
    override fun call(subscriber: SingleSubscriber<in DeleteCategoryApiResponse>) {
        try {
            ApiRepository.mIPSDKServices.deleteCategory(body, DeleteCategoryCallback(this, subscriber))
        } catch (e: Exception) {
            Timber.e(e)
            subscriber.onError(e)
        }
    }

    class DeleteCategoryCallback(
        private val parent: DeleteCategorySingle,
        private val subscriber: SingleSubscriber<in DeleteCategoryApiResponse>
    ) : Callback<DeleteCategoryApiResponse> {
        override fun onResponse(call: Call<DeleteCategoryApiResponse>, response: Response<DeleteCategoryApiResponse>) {
            if (response.isSuccessful) {
                subscriber.onSuccess(response.body())
            } else {
                // A JSON error body is mapped onto DeleteCategoryApiResponse and delivered through onSuccess.
                val jsonResp = getResponse(parent.repository, response.errorBody())
                if (jsonResp != null) {
                    subscriber.onSuccess(Gson().fromJson(jsonResp.toString(), DeleteCategoryApiResponse::class.java))
                } else {
                    subscriber.onError(Throwable(getMessageFromResponse(parent.repository, response.errorBody())))
                }
            }
        }

        override fun onFailure(call: Call<DeleteCategoryApiResponse>, t: Throwable) {
            subscriber.onError(t)
        }
    }
}
