/*
 * Shows one guide's details full-screen. onCreate makes the window transparent and full-size, and
 * installs the toolbar as the action bar with a back arrow. When the launching intent carries both
 * "tour_id" and "tour_title", it places an IPSDKGuideDetailFragment for them into R.id.container
 * and uses the title as the bar's title. The back arrow finishes the activity, toggleActionBar
 * flips the bar's visibility, and the companion reports the display size in pixels.
 */
package org.zenvenix.creator.feature.details.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import org.zenvenix.creator.R
import org.zenvenix.creator.feature.details.fragment.IPSDKGuideDetailFragment
import org.zenvenix.creator.feature.steplist.view.ICSDKStepListFragment
import org.zenvenix.creator.util.AppSessionManager

class IPSDKGuideDetailActivity : AppCompatActivity() {
    private var sessionManager: AppSessionManager? = null
    var toolbar: Toolbar? = null
    var context: Context? = null
    private var actionBar: ActionBar? = null

    /**
     * Replaces whatever sits in R.id.container with the given fragment under the given tag. commit
     * is asynchronous, so the fragment attaches after onCreate returns.
     */
    private fun replaceFragment(targetFragment: Fragment, className: String) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.container, targetFragment, className)
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.context = this
        val metrics = resources.displayMetrics
        // A transparent window background means only the layout's own drawing shows behind the
        // content.
        this.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.ipsdk_activity_guide_detail)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // setSupportActionBar has just installed the toolbar, so supportActionBar is expected to
        // be non-null here; if it were null, the !! would throw.
        actionBar = supportActionBar!!
        actionBar!!.setDisplayShowTitleEnabled(true)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar!!.setHomeAsUpIndicator(R.drawable.ipsdk_ic_back_arrow)
        sessionManager = AppSessionManager(this)
        val intent = intent
        if (intent != null) {
            // Without "tour_id", no fragment is added, so the container stays empty and no title
            // is set.
            if (intent.hasExtra("tour_id")) {
                val tourId = intent.getStringExtra("tour_id")
                val tourTitle = intent.getStringExtra("tour_title")
                if (actionBar != null) {
                    actionBar!!.title = tourTitle
                }
                // Both extras must be present. If only the title is missing, the bar title is set
                // to null and no fragment is shown.
                if (tourId != null && tourTitle != null) {
                    val guideDetailFragment: Fragment = IPSDKGuideDetailFragment(tourId, tourTitle)
                    val className = ICSDKStepListFragment::class.java.name
                    replaceFragment(guideDetailFragment, className)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Runtime.getRuntime().gc()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's back arrow arrives as android.R.id.home; returning true marks the
            // event as consumed.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Depends on actionBar having been set in onCreate; if this is called earlier, the !! throws.
     */
    fun toggleActionBar() {
        if (actionBar!!.isShowing) {
            actionBar!!.hide()
        } else {
            actionBar!!.show()
        }
    }

    companion object {
        /**
         * Reads the default display's metrics into a fresh DisplayMetrics and returns its width in
         * pixels.
         */
        fun getScreenWidth(context: Context): Int {
            val metrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels
        }

        /**
         * Works the same way as getScreenWidth but returns the height in pixels.
         */
        fun getScreenHeight(context: Context): Int {
            val metrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(metrics)
            return metrics.heightPixels
        }
    }
}
