/*
 * Three names for one call: each returns what CommonUtil.createProgressDialog gives for the same
 * context, which may be null.
 */
package org.zenvenix.creator.util

import android.app.Dialog
import android.content.Context

/** The progress dialog CommonUtil builds, under the names its callers use. */
object ProgressDialogUtil {
    fun createProgressDialog(context: Context?): Dialog = CommonUtil.createProgressDialog(context)
    fun create(context: Context?): Dialog = createProgressDialog(context)
    fun getProgressDialog(context: Context?): Dialog = createProgressDialog(context)
}
