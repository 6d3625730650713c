package GarroNia.OPEN_BRACE

/**
 * Playback states of a video started by VideoPlayerFactory.initializePlayer.
 */
interface ProgressListener {
    fun onBuffering()
    fun onReady()
    fun onIdle()
    fun onEnded()
}
