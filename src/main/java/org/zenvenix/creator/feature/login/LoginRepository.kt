/*
 * Wraps the password, fixed-body and SSO sign-in calls of CloudRestApi as single-shot Rx requests
 * whose outcomes go to one shared AuthCallback. Each method runs its network call on a new thread
 * and switches to the Android main thread. It then turns the LogInResponse into either
 * onAuthenticated or onAuthError. setLoginInterface must be called before any response arrives,
 * because the callback is a lateinit field and reading it unset throws
 * UninitializedPropertyAccessException.
 */
package org.zenvenix.creator.feature.login

import GarroNia.OPEN_BRACE.AuthCallback
import GarroNia.OPEN_BRACE.CloudRestApi
import android.content.Context
import org.zenvenix.creator.restapi.model.LogInBody
import org.zenvenix.creator.restapi.model.LogInResponse
import org.zenvenix.creator.restapi.model.SSOLoginBody
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LoginRepository(context: Context) {
    private val api: CloudRestApi = CloudRestApi.getInstance(context)
    private lateinit var loginResponseInterface: AuthCallback

    // response code for which the callback gets the token instead of the user
    private val dualAuthCode = 1015

    fun setLoginInterface(loginResponseInterface: AuthCallback) {
        this.loginResponseInterface = loginResponseInterface
    }

    fun login(logInBody: LogInBody) {
        api.login(logInBody)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    // A non-error response with code 1015 passes the code, a null user and the
                    // token taken from data; if data is null here, neither callback is invoked.
                    if (value != null && !value.error && value.code == dualAuthCode)
                        value.data?.let { loginResponseInterface.onAuthenticated(value.code, null, it.token) }
                    else if (value != null && !value.error) {
                        // Any other non-error code is forwarded unchanged with data's user, which
                        // is null when data is absent.
                        value.code.let {
                            loginResponseInterface.onAuthenticated(it, value.data?.user, null)
                        }
                    } else {
                        // Handles both error responses and a null response by sending the first
                        // message entry; when the response or its message list is null, the
                        // safe-call chain yields null and toString() turns it into the text
                        // "null".
                        loginResponseInterface.onAuthError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    // Failures raised by the request itself arrive here, and the throwable's
                    // message may be null.
                    loginResponseInterface.onAuthError(error?.message)
                }
            })
    }

    /**
     * Sends a fixed body through loginDirect instead of login, and has no code-1015 branch, so
     * every non-error code goes to onAuthenticated together with the user.
     */
    fun loginWithDefaults() {
        val body = LogInBody()
        body.email_id = ""
        body.password = ""
        body.keep_login = "0"
        body.token = "string"

        api.loginDirect(body)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null && !value.error) {
                        value.code.let {
                            loginResponseInterface.onAuthenticated(it, value.data?.user, null)
                        }
                    } else {
                        loginResponseInterface.onAuthError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    loginResponseInterface.onAuthError(error?.message)
                }
            })
    }

    /**
     * Only team_url goes into the request body, while token is passed to ssoLogin as a separate
     * argument; outcomes are handled the same way as in loginWithDefaults.
     */
    fun loginWithSso(teamUrl : String, token : String) {
        val sso = SSOLoginBody()
        sso.team_url = teamUrl
        api.ssoLogin(sso, token)
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<LogInResponse>() {
                override fun onSuccess(value: LogInResponse?) {
                    if (value != null && !value.error) {
                        value.code.let {
                            loginResponseInterface.onAuthenticated(it, value.data?.user, null)
                        }
                    } else {
                        loginResponseInterface.onAuthError(value?.message?.get(0).toString())
                    }
                }

                override fun onError(error: Throwable?) {
                    loginResponseInterface.onAuthError(error?.message)
                }
            })
    }
}
