/*
 * Exposes one ImageSlideshowFragment's mediaPlayer as a mutable property reference, with the
 * fragment as bound receiver. The property name and JVM getter signature given to the base class
 * must match the fragment's property.
 */
package org.zenvenix.creator.feature.details.fragment

import GarroNia.OPEN_BRACE.ImageSlideshowFragment
import GarroNia.OPEN_BRACE.MusicPlayer
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound mutable reference to the given fragment's mediaPlayer; setting null or a non-MusicPlayer
 * value throws on the cast.
 */
class ImageSlideshowVisibleMediaPlayerReference(fragment: ImageSlideshowFragment) : MutablePropertyReference0Impl(fragment, ImageSlideshowFragment::class.java, "mediaPlayer", "getMediaPlayer()LGarroNia/OPEN_BRACE/MusicPlayer;", 0) {
    /**
     * The receiver cast always succeeds, because the constructor only accepts an
     * ImageSlideshowFragment.
     */
    public override fun get(): Any? {
        return (this.receiver as ImageSlideshowFragment).mediaPlayer
    }

    public override fun set(value: Any?) {
        (this.receiver as ImageSlideshowFragment).mediaPlayer = value as MusicPlayer
    }
}
