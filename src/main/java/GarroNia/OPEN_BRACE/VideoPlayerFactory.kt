package GarroNia.OPEN_BRACE

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

/**
 * Builds an ExoPlayer bound to a PlayerView and plays a video in it, reporting its states.
 */
object VideoPlayerFactory {

    fun createPlayer(context: Context, playerView: PlayerView): SimpleExoPlayer? {
        val player = SimpleExoPlayer.Builder(context).build()
        playerView.player = player
        return player
    }

    fun initializePlayer(uri: Uri, context: Context, player: SimpleExoPlayer, listener: ProgressListener) {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> listener.onBuffering()
                    Player.STATE_READY -> listener.onReady()
                    Player.STATE_ENDED -> listener.onEnded()
                    else -> listener.onIdle()
                }
            }
        })
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.playWhenReady = true
    }
}
