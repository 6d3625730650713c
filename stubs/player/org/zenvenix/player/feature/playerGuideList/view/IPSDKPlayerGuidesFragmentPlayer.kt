// Stand-in for the player SDK's guide list (the real SDK can't be had): it lists the application's
// published guides through the app's GuideRepository and plays a tapped guide with PlayerSDKUtils.
package org.zenvenix.player.feature.playerGuideList.view

import GarroNia.OPEN_BRACE.ApiRepository
import GarroNia.OPEN_BRACE.TourListListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import org.zenvenix.creator.feature.guide.GuideRepository
import org.zenvenix.creator.restapi.model.GuideRequestData
import org.zenvenix.creator.restapi.model.TourApiResponse
import org.zenvenix.creator.restapi.model.TourPostTour
import org.zenvenix.creator.util.AppSessionManager
import org.zenvenix.player.PlayerSDKUtils
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class IPSDKPlayerGuidesFragmentPlayer : Fragment(), TourListListener {
    private lateinit var listView: ListView
    private var tours: List<TourPostTour> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        listView = ListView(context)
        listView.setOnItemClickListener { _, _, position, _ -> play(tours[position]) }
        val session = AppSessionManager(context)
        GuideRepository(context).apply { setCallback(this@IPSDKPlayerGuidesFragmentPlayer) }.fetchGuides(
            GuideRequestData(
                session.user.organizationId, session.applicationId.orEmpty(), 100, 0, "mobile", "", "", "1",
                null, context.packageName
            )
        )
        return listView
    }

    override fun onTourListLoaded(tourList: List<TourPostTour>) {
        tours = tourList
        listView.adapter = ArrayAdapter(listView.context, android.R.layout.simple_list_item_1, tourList.map { it.tour_title })
    }

    override fun onError(message: String?) {
        Toast.makeText(listView.context, message, Toast.LENGTH_SHORT).show()
    }

    /** The list carries no steps: the guide's preview brings them. */
    private fun play(tour: TourPostTour) {
        ApiRepository.getInstance(requireContext()).getTourPreview(tour.tour_id.toString())
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(object : SingleSubscriber<TourApiResponse?>() {
                override fun onSuccess(response: TourApiResponse?) {
                    val guide = response?.data?.tour ?: return this@IPSDKPlayerGuidesFragmentPlayer.onError(response?.message?.firstOrNull())
                    PlayerSDKUtils.getInstance().executeInlineSteps(requireActivity(), 0, Gson().toJson(guide))
                }

                override fun onError(error: Throwable) {
                    this@IPSDKPlayerGuidesFragmentPlayer.onError(error.message)
                }
            })
    }
}
