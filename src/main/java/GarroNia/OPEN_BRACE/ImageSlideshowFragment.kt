/*
 * Shows one tour step's screen image with a progress bar and plays that step's audio while the
 * fragment is visible. onCreateView stores the activity, the optional player and the session user,
 * then bindViews starts the image load. setUserVisibleHint sets audioStarted and starts or stops
 * audio. The image-load callback reads audioStarted, so audio begins when the image arrives only
 * if the fragment is still visible. onPause and onDestroy stop any playing audio.
 */
package GarroNia.OPEN_BRACE

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import org.zenvenix.creator.R
import org.zenvenix.creator.restapi.model.TourSteps
import org.zenvenix.creator.restapi.model.User
import org.zenvenix.creator.util.AppSessionManager

/**
 * Shows one tour step's image. tourSteps must be set before onCreateView, or no image is requested
 * and visibility never starts audio.
 */
class ImageSlideshowFragment : BaseFragment() {
    private lateinit var imageSlideshow: AppCompatImageView
    private lateinit var progressBar: ProgressBar
    lateinit var tourSteps: TourSteps
    private lateinit var context: Context
    lateinit var mediaPlayer: MusicPlayer
    private lateinit var user: User

    // True while the fragment is visible; the step audio starts once the image has loaded
    private var audioStarted = false

    /**
     * Looks up both views first, because showProgress and the load callback use progressBar and
     * imageSlideshow. If tourSteps is unset, no load is made and the progress bar keeps its layout
     * visibility.
     */
    private fun bindViews(view: View) {
        imageSlideshow = view.findViewById(R.id.iv_image_slideshow)
        progressBar = view.findViewById(R.id.progress_bar)
        if (this::tourSteps.isInitialized) {
            showProgress()
            // Plain string concatenation with no separator: the user's cdnSignature is appended
            // directly to screen_url, and the same is done for step_audio.
            val imageUrl = tourSteps.screen_url + user.cdnSignature
            ImageLoader.loadImage(context, imageUrl, imageSlideshow, object : ImageLoader.ImageLoadCallback {
                    override fun onImageLoaded(bitmap: Bitmap) {
                        hideProgress()
                        // The qualified isInitialized is needed because inside the anonymous
                        // object `this` is the callback, not the fragment. If the fragment was
                        // hidden before loading finished, audioStarted is false and nothing plays.
                        if (audioStarted && this@ImageSlideshowFragment::mediaPlayer.isInitialized) {
                            mediaPlayer.playAudio(tourSteps.step_audio + user.cdnSignature)
                        }
                    }
                })
        }
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.ipsdk_fragment_image_slideshow, container, false)
        // requireActivity throws if the fragment is not attached, so this runs only during a real
        // view creation.
        context = requireActivity()
        // getInstanceFor may return null. mediaPlayer then stays uninitialized, which is why other
        // paths check it before use.
        MusicPlayer.getInstanceFor(context)?.let {
            mediaPlayer = it
        }
        user = AppSessionManager(context).user
        // Must run after user is assigned, because the image URL reads user.cdnSignature.
        bindViews(view)
        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Visible with both a step and a player: audio starts at once, even before the image
        // loads. The load callback then calls playAudio again when the image arrives.
        if (isVisibleToUser && this::tourSteps.isInitialized && this::mediaPlayer.isInitialized) {
            audioStarted = true
            mediaPlayer.playAudio(tourSteps.step_audio + user.cdnSignature)
        } else {
            // Any other case, whether hidden or lacking a step or player, clears the flag so a
            // later image load will not start audio.
            audioStarted = false
            if (this::mediaPlayer.isInitialized) {
                mediaPlayer.stopAudio()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (this::mediaPlayer.isInitialized) mediaPlayer.stopAudio()
    }

    override fun onPause() {
        super.onPause()
        // The player may be absent, so each stop is guarded.
        if (this::mediaPlayer.isInitialized) mediaPlayer.stopAudio()
    }
}
