// Stand-in for the player SDK's filter sheet (the real SDK can't be had): the app only names its
// class, as a fragment tag.
package org.zenvenix.player.feature.playerGuideList.view

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PlayerSDKFilterBottomSheet : BottomSheetDialogFragment()
