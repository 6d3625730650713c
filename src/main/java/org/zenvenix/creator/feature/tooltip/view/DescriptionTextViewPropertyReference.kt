package org.zenvenix.creator.feature.tooltip.view

import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound reference to the fragment's mTvStepDiscription property. */
class DescriptionTextViewPropertyReference(fragment: CreateToolTipStepFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CreateToolTipStepFragment::class.java,
        "mTvStepDiscription",
        "getMTvStepDiscription()Landroidx/appcompat/widget/AppCompatTextView;",
        0
    ) {
    override fun get(): Any? {
        // Reads mTvStepDiscription on each call, so the value may be null.
        return (receiver as CreateToolTipStepFragment).mTvStepDiscription
    }

    /**
     * Values that are not an AppCompatTextView or null throw ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as CreateToolTipStepFragment).mTvStepDiscription = value as AppCompatTextView?
    }
}
