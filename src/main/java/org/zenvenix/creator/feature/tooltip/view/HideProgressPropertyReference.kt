/*
 * A bound, mutable reference to the fragment's mProgressDialog property, named for reflection by
 * its JVM getter signature. ShowProgressPropertyReference points at the same field.
 */
package org.zenvenix.creator.feature.tooltip.view

import android.app.Dialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound reference to the fragment's mProgressDialog property. */
class HideProgressPropertyReference(fragment: CreateToolTipStepFragment) :
    MutablePropertyReference0Impl(
        fragment,
        CreateToolTipStepFragment::class.java,
        "mProgressDialog",
        "getMProgressDialog()Landroid/app/Dialog;",
        0
    ) {
    /**
     * Reads the field on each call, so it returns null when no dialog is stored.
     */
    override fun get(): Any? {
        return (receiver as CreateToolTipStepFragment).mProgressDialog
    }

    /**
     * A value that is not a Dialog makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as CreateToolTipStepFragment).mProgressDialog = value as Dialog?
    }
}
