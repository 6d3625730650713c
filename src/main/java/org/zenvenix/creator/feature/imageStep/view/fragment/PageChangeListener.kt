/*
 * Keeps the thumbnail strip's selection in step with the pager by passing each newly selected page
 * position to the fragment's horizontal adapter.
 */
package org.zenvenix.creator.feature.imageStep.view.fragment

import androidx.viewpager.widget.ViewPager

class PageChangeListener(private val fragment: ImageStepGalleryFragment) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        fragment.horizontalImageAdapter.selectItem(position)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
