/*
 * A bound, mutable reference to the fragment's mView property, named by its JVM getter signature.
 * Get and set go straight to the field.
 */
package org.zenvenix.creator.feature.tooltip.view

import android.view.View
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound reference to the fragment's mView property. */
class RootViewPropertyReference(fragment: CreateToolTipStepFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CreateToolTipStepFragment::class.java,
        "mView",
        "getMView()Landroid/view/View;",
        0
    ) {
    /**
     * Returns the view stored now, or null.
     */
    override fun get(): Any? {
        return (receiver as CreateToolTipStepFragment).mView
    }

    /**
     * A non-View value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as CreateToolTipStepFragment).mView = value as View?
    }
}
