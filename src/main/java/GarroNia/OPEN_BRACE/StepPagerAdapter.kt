/*
 * Pages through a tour's steps with one fragment per step. Video steps get a video fragment that
 * plays the step URL with cdnSignature appended, and every other step type gets a slideshow
 * fragment that holds the step.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import org.zenvenix.creator.feature.details.fragment.IPSDKVideoFragment
import org.zenvenix.creator.restapi.model.TourSteps

class StepPagerAdapter(
    fragmentManager: FragmentManager?,
    private val context: Context,
    private val steps: List<TourSteps>,
    private val cdnSignature: String
) : FragmentPagerAdapter(fragmentManager!!) {
    override fun getCount(): Int {
        return steps.size
    }

    override fun getItemPosition(obj: Any): Int {
        // Pages are recreated on every notifyDataSetChanged
        return POSITION_NONE
    }

    override fun getItem(position: Int): Fragment {
        val step = steps[position]
        val fragment: Fragment

        // Video steps get a video fragment
        if (step.step_type == Constants.videoStepType) {
            fragment = IPSDKVideoFragment().apply {
                // The URL is built by plain concatenation, so cdnSignature must carry any
                // separator it needs.
                configure(context, null, step.step_video_url + cdnSignature)
            }
        } else {
            // For non-video steps, use the ImageSlideshowFragment with tour steps
            fragment = ImageSlideshowFragment().apply {
                tourSteps = step
            }
        }

        return fragment
    }
}
