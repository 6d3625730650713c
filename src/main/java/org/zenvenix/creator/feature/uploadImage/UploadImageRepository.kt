/*
 * Uploads step images, either as a raw request body or as a base64 request, and reports the
 * outcome to one registered StepImageUploadCallback. Each request runs on a new thread and
 * delivers results on the main thread. Error responses are reduced to the first message and passed
 * to onImageUploadError; success data is tagged with the caller's imageType. Only the latest
 * subscription is kept, so unSubscribe cancels just that one.
 */
package org.zenvenix.creator.feature.uploadImage

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.StepImageUploadCallback
import android.content.Context
import okhttp3.RequestBody
import org.zenvenix.creator.restapi.model.Base64ImageRequest
import org.zenvenix.creator.restapi.model.ImageResponseData
import org.zenvenix.creator.restapi.model.StepImageUploadData
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class UploadImageRepository(context: Context){

    /**
     * Shared ApiRepository instance obtained from the context.
     */
    private val service: ApiRepository = ApiRepository.getInstance(context)
    /**
     * Overwritten by every upload call, so only the newest request can be cancelled.
     */
    private var mSubscription: Subscription? = null
    private var uploadImageResponseInterface: StepImageUploadCallback? = null

    /**
     * Set listener for image upload responses
     *
     * @param uploadImageResponseInterface - listener receiving the upload results
     */
    fun setUploadImageResponseInterface(uploadImageResponseInterface: StepImageUploadCallback) {
        this.uploadImageResponseInterface = uploadImageResponseInterface
    }
    /**
     * uploadImage
     * Uploads an image and reports the result to the listener
     */

    fun uploadImage(requestBody: RequestBody, imageType: String) {

        mSubscription = service.uploadImage(requestBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ImageResponseData>() {

                override fun onSuccess(uploadImageResponse: ImageResponseData?) {

                    // Without a registered listener, a success result is discarded.
                    if (uploadImageResponseInterface != null) {
                        if(uploadImageResponse == null || uploadImageResponse.error) {

                            // When the response is null or has no message, error is null and the
                            // listener receives the text "null".
                            val error = uploadImageResponse?.message?.get(0)
                            uploadImageResponseInterface?.onImageUploadError(error.toString())
                            return

                        }

                        // A success response with null data reaches neither onImageUploaded nor
                        // onImageUploadError.
                        uploadImageResponse.data?.let {
                            uploadImageResponseInterface?.onImageUploaded(it.apply {
                                // The caller's label is written onto the response data before it
                                // is delivered.
                                this.imageType = imageType
                            })
                        }
                    }
                }

                override fun onError(error: Throwable?) {
                    uploadImageResponseInterface?.onImageUploadError(error?.message)
                }

            })!!
    }

    /**
     * uploadBase64Image
     * Uploads a base64 encoded image and reports the result to the listener
     */
    fun uploadBase64Image(base64ImageRequest: Base64ImageRequest, imageType: String) {

        // Same result handling as uploadImage, but for a base64 payload.
        mSubscription = service.uploadBase64Image(base64ImageRequest)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<ImageResponseData>() {
                override fun onSuccess(uploadImageResponse: ImageResponseData?) {

                    if (uploadImageResponseInterface != null) {
                        if (uploadImageResponse == null || uploadImageResponse.error) {

                            val error = uploadImageResponse?.message?.get(0)
                            uploadImageResponseInterface?.onImageUploadError(error.toString())
                            return

                        }

                        uploadImageResponse.data?.let {
                            uploadImageResponseInterface?.onImageUploaded(it.apply {
                                this.imageType = imageType
                            })
                        }
                    }


                }

                override fun onError(error: Throwable?) {
                    uploadImageResponseInterface?.onImageUploadError(error?.message)
                }

            })!!


    }
    /**
     * Returns the request without subscribing, so nothing is sent until the caller subscribes;
     * imageType is not used here.
     */
    fun createUploadImageRequest(requestBody: RequestBody, imageType: String) : Single<ImageResponseData>? {

        return service.uploadImage(requestBody)

    }

    /**
     * Stops the request Rx Java Observer
     */
    fun unSubscribe() {
        // Does nothing when no request has started or the latest one has already been
        // unsubscribed.
        if (mSubscription != null) {
            if (!mSubscription!!.isUnsubscribed) {
                mSubscription!!.unsubscribe()
            }
        }
    }
}
