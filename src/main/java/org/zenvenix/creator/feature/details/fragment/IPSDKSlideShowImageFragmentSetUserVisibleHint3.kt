package org.zenvenix.creator.feature.details.fragment

import GarroNia.OPEN_BRACE.ImageSlideshowFragment
import GarroNia.OPEN_BRACE.MusicPlayer
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Bound mutable reference to the given fragment's mMediaPlayer; setting null or a non-MusicPlayer
 * value throws on the cast.
 */
class IPSDKSlideShowImageFragmentSetUserVisibleHint3(fragment: ImageSlideshowFragment) : MutablePropertyReference0Impl(fragment, ImageSlideshowFragment::class.java, "mMediaPlayer", "getMMediaPlayer()Lorg/zenvenix/creator/util/MGMediaPlayer;", 0) {
    public override fun get(): Any? {
        return (this.receiver as ImageSlideshowFragment).mMediaPlayer
    }

    public override fun set(value: Any?) {
        (this.receiver as ImageSlideshowFragment).mMediaPlayer = value as MusicPlayer
    }
}
