package org.zenvenix.creator.feature.steplist.view

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to the fragment's "adapter" property.
class ShowMeOptionVisibleAdapterProperty(private val fragment: ICSDKStepListFragment) :
    MutablePropertyReference0Impl(
        fragment, ICSDKStepListFragment::class.java, "adapter",
        "getAdapter()Lorg/zenvenix/creator/feature/steplist/view/ICSDKStepListAdapter;", 0
    ) {
    /**
     * Reads the fragment's current adapter on each call.
     */
    override fun get(): Any? = fragment.adapter

    override fun set(value: Any?) {
        // Any value other than an ICSDKStepListAdapter throws.
        fragment.adapter = value as ICSDKStepListAdapter
    }
}
