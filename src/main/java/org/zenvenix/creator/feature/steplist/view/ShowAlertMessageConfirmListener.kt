/*
 * On any button press, shows the fragment's progress indicator first and then asks the fragment to
 * unlock the given tour.
 */
package org.zenvenix.creator.feature.steplist.view

import android.content.DialogInterface
import org.zenvenix.creator.restapi.model.TourPostTour

class ShowAlertMessageConfirmListener(private val fragment: ICSDKStepListFragment,
                                      private val tour: TourPostTour) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.showProgress()
        fragment.unlockTour(tour)
    }
}
