package org.zenvenix.creator.feature.tooltip.view

import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound reference to the fragment's mTvStepDescription property. */
class DescriptionTextViewPropertyReference(fragment: CreateToolTipStepFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CreateToolTipStepFragment::class.java,
        "mTvStepDescription",
        "getMTvStepDescription()Landroidx/appcompat/widget/AppCompatTextView;",
        0
    ) {
    override fun get(): Any? {
        // Reads mTvStepDescription on each call, so the value may be null.
        return (receiver as CreateToolTipStepFragment).mTvStepDescription
    }

    /**
     * Values that are not an AppCompatTextView or null throw ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as CreateToolTipStepFragment).mTvStepDescription = value as AppCompatTextView?
    }
}
