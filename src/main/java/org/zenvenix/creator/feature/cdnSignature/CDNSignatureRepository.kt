/*
 * Fetches a CDN signature for an organization through CloudRestApi and, when the response reports
 * no error, stores it on the user held by AppSessionManager.
 */
package org.zenvenix.creator.feature.cdnSignature

import GarroNia.OPEN_BRACE.CloudRestApi
import android.content.Context
import org.zenvenix.creator.restapi.model.CDNSignatureResponse
import org.zenvenix.creator.util.AppSessionManager
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CDNSignatureRepository(context: Context) {

 private val cdnSignatureService = CloudRestApi.getInstance(context)
 private val sessionManager = AppSessionManager(context)

 fun requestCdnSignature(organizationId: String) {
  // The request runs on a new thread and its result is delivered on the main thread; the saved
  // user is updated only when error is exactly false, so a null error flag leaves it untouched.
  cdnSignatureService.getCdnSignature(organizationId)
   ?.subscribeOn(Schedulers.newThread())
   ?.observeOn(AndroidSchedulers.mainThread())
   ?.subscribe(object : SingleSubscriber<CDNSignatureResponse>() {
    override fun onSuccess(value: CDNSignatureResponse?) {
     value?.let {
      if (it.error == false) {
       val savedUser = sessionManager.getUser()
       if (savedUser != null) {
        savedUser.cdnSignature = (it.data?.cdnSignature).toString()
       }
       sessionManager.saveUser(savedUser)
      }
     }
    }

    override fun onError(error: Throwable?) {
    }
   })
 }
}
