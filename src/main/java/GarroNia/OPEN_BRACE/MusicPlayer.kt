package GarroNia.OPEN_BRACE

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

/**
 * Plays one step audio at a time (a URL, a file or a data: URI); starting another stops the
 * current one.
 */
class MusicPlayer private constructor(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null

    fun playAudio(url: String) {
        playAudioWithListener(url, null)
    }

    fun playAudioWithListener(url: String?, listener: PlayerListener?) {
        stopAudio()
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener {
            it.start()
            listener?.onPrepared(it)
        }
        player.setOnCompletionListener { listener?.onCompletion(it) }
        player.setOnErrorListener { _, _, _ ->
            stopAudio()
            listener?.onError()
            true
        }
        try {
            player.setDataSource(context, Uri.parse(url))
            player.prepareAsync()
        } catch (e: Exception) {
            stopAudio()
            listener?.onError()
        }
    }

    fun stopAudio() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    companion object {
        private var instance: MusicPlayer? = null

        fun getInstanceFor(context: Context?): MusicPlayer? {
            if (instance == null && context != null) {
                instance = MusicPlayer(context.applicationContext)
            }
            return instance
        }
    }
}
