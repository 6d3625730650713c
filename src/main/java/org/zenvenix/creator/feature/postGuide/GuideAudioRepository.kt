/*
 * Asks the server to turn text in a given language into audio and passes the returned audio-file
 * response to a registered callback. setResponseInterface has to run before requestAudio's result
 * comes back, because the lateinit callback is read then. The call runs on a new thread and
 * results are delivered on the Android main thread.
 */
package org.zenvenix.creator.feature.postGuide

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.AudioFileCallback

import android.content.Context

import org.zenvenix.creator.restapi.model.AudioFileApiResponse

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class GuideAudioRepository(context: Context) {

    private val apiClient = ApiRepository.getInstance(context)
    /**
     * Uninitialized until setResponseInterface is called; reading it earlier throws.
     */
    private lateinit var guideAudioResponseInterface: AudioFileCallback

    fun setResponseInterface(guideAudioResponseInterface: AudioFileCallback) {
        this.guideAudioResponseInterface = guideAudioResponseInterface
    }

    fun requestAudio(
        audioText: String,
        language: String
    ) {
        // Text and language go to the client unchanged; if it returns no Single, no callback is
        // made.
        apiClient.textToSpeech(
            audioText,
            language
        )?.subscribeOn(Schedulers.newThread())?.observeOn(
            AndroidSchedulers.mainThread()
        )?.subscribe(object : SingleSubscriber<AudioFileApiResponse>() {
            override fun onSuccess(t: AudioFileApiResponse?) {
                // An error flag or null reply routes to onError with the first message, which
                // reads "null" when the reply itself is null.
                if (t != null && !t.error) {
                    guideAudioResponseInterface.onSuccess(t)
                } else {
                    guideAudioResponseInterface.onError(t?.message?.get(0).toString())
                }
            }

            override fun onError(error: Throwable?) {
                guideAudioResponseInterface.onError(error?.message)
            }
        })
    }


}
