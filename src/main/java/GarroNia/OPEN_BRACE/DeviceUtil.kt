/*
 * Supplies device and time facts for analytics and prepares a push body. addSignature derives the
 * body's signature from its payload, and saveAnalyticsPayload counts the payload's events in the
 * session. Signing must follow the last change to the payload, since the signature depends on the
 * payload's JSON.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import com.google.gson.Gson
import org.zenvenix.creator.restapi.model.InsightAnalyticsPushClientBody
import org.zenvenix.creator.util.AppSessionManager
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Device facts for the insight analytics (screen size, time, ids) and the signing and recording of
 * an analytics body before it is pushed.
 */
class DeviceUtil {

    /**
     * Pixels from the current display metrics, so width and height swap when the orientation
     * changes.
     */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    companion object {

        /** The current time in GMT, e.g. "2024-05-01 13:45:10". */
        fun getGmtTimestamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())

        /**
         * A random (version 4) UUID as a 36-character string with hyphens.
         */
        fun generateRandomId(): String = UUID.randomUUID().toString()

        /** Lower-case hex MD5 of the UTF-8 text. */
        fun md5(text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

        /** Signs the body with the session's client secret: md5(md5(payload JSON) + secret). */
        fun addSignature(context: Context, body: InsightAnalyticsPushClientBody) {
            // Gson serializes the payload list. The outer hash covers the inner 32-character hex
            // digest followed by the secret, and a new session manager supplies the secret on each
            // call.
            body.signature = md5(md5(Gson().toJson(body.payload)) + AppSessionManager(context).appClientSecret)
        }

        /** Records the body's events on the device, in the session's event counts. */
        fun saveAnalyticsPayload(context: Context?, body: InsightAnalyticsPushClientBody?) {
            if (context == null) return
            val session = AppSessionManager(context)
            // A null body, payload, entry or event type is skipped. Every entry is logged, so two
            // events of the same type count twice.
            body?.payload?.forEach { payload -> payload?.eventType?.let { session.logEvent(it) } }
        }
    }
}
