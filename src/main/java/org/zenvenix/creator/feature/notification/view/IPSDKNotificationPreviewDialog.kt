/*
 * Shows a full-screen, non-cancelable notification preview whose guide title and buttons are
 * configured through setPreviewData before the dialog is shown. onCreateView stores the hosting
 * activity as the context for the Guide Me confirmation alert. onViewCreated wires the views, and
 * onStart dims the window background. The exit, close, watch-later and don't-show-again controls
 * all just dismiss the dialog.
 */
package org.zenvenix.creator.feature.notification.view

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import org.zenvenix.creator.R
import org.zenvenix.creator.util.CommonUtil

class IPSDKNotificationPreviewDialog : DialogFragment() {
    private var title: String? = null
    private var context: Context? = null
    private var isFrequencyEnable: Boolean = false


    /**
     * Does nothing until onCreateView has stored the activity, because context starts out null;
     * the OK button's listener takes no action.
     */
    private fun showNotificationAlert() {
        context?.let {
            CommonUtil.showConfirmDialog(
                it,
                getString(R.string.ipsdk_notification_preview_alert),
                getString(R.string.ipsdk_ok),
                null,
                DialogInterface.OnClickListener { _, _ ->
                    //TODO no operation need to handle
                }
            )
        }
    }

    /**
     * Call this before the view is created, because onViewCreated reads both fields once and later
     * calls do not update a dialog already on screen.
     */
    fun setPreviewData(title: String, isFrequencyEnable: Boolean) {
        this.title = title
        this.isFrequencyEnable = isFrequencyEnable
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Back presses and outside taps cannot dismiss the dialog, so only the wired buttons close
        // it.
        isCancelable = false
        context = requireActivity()
        return inflater.inflate(R.layout.ipsdk_notification_preview_screen, container, false)
    }

    override fun getTheme(): Int {
        return R.style.IPSDKFullScreenFragmentDialogTheme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvNotificationPreviewExit: AppCompatTextView? = view.findViewById(R.id.tv_notification_preview_exit)
        tvNotificationPreviewExit?.setOnClickListener { dismiss() }

        val ivNotificationPreviewClose: AppCompatImageView? = view.findViewById(R.id.iv_notification_preview_close_top)
        ivNotificationPreviewClose?.setOnClickListener { dismiss() }
        view.findViewById<AppCompatTextView>(R.id.tv_notification_preview_watch_later)?.setOnClickListener { dismiss() }
        view.findViewById<AppCompatTextView>(R.id.tv_notification_preview_dont_show_again)?.setOnClickListener { dismiss() }

        val tvNotificationPreviewGuideMe: AppCompatTextView? = view.findViewById(R.id.tv_notification_preview_guideMe)

        tvNotificationPreviewGuideMe?.setOnClickListener { showNotificationAlert() }

        val tvNotificationPreviewGuideTitle: AppCompatTextView? = view.findViewById(R.id.tv_notification_preview_guide_title)
        // When setPreviewData was never called, the title is null and the text view shows nothing.
        tvNotificationPreviewGuideTitle?.text = title

        // With frequency enabled, the don't-show-again option is hidden and the watch-later button
        // is relabelled as close, but it still only dismisses.
        if (isFrequencyEnable) {
            view.findViewById<AppCompatTextView>(R.id.tv_notification_preview_dont_show_again)?.visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.tv_notification_preview_watch_later)?.text = getString(R.string.ipsdk_close)
        }
    }


    override fun onStart() {
        super.onStart()
        val drawable = ColorDrawable(Color.BLACK)
        // An alpha of 200 out of 255 gives a black overlay at about 78% opacity behind the dialog
        // content.
        drawable.alpha = 200
        dialog?.window?.setBackgroundDrawable(drawable)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
