/*
 * A bound, mutable reference to the fragment's mTvStepTitle property, named for reflection by its
 * JVM getter signature. Get and set read and write the field directly.
 */
package org.zenvenix.creator.feature.tooltip.view

import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound reference to the fragment's mTvStepTitle property. */
class TitleTextViewPropertyReference(fragment: CreateToolTipStepFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CreateToolTipStepFragment::class.java,
        "mTvStepTitle",
        "getMTvStepTitle()Landroidx/appcompat/widget/AppCompatTextView;",
        0
    ) {
    /**
     * Reads the field on each call, so it returns null while no title view is set.
     */
    override fun get(): Any? {
        return (receiver as CreateToolTipStepFragment).mTvStepTitle
    }

    /**
     * Null clears the field, and a value that is not an AppCompatTextView makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as CreateToolTipStepFragment).mTvStepTitle = value as AppCompatTextView?
    }
}
