/*
 * A bound, mutable reference to the fragment's mProgressDialog property, with the same target as
 * HideProgressPropertyReference. Get and set go straight to the field.
 */
package org.zenvenix.creator.feature.tooltip.view

import android.app.Dialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Bound reference to the fragment's mProgressDialog property. */
class ShowProgressPropertyReference(fragment: CreateToolTipStepFragment) :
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
     * Null clears the field, and a non-Dialog value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as CreateToolTipStepFragment).mProgressDialog = value as Dialog?
    }
}
