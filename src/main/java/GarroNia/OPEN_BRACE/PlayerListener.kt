package GarroNia.OPEN_BRACE

import android.media.MediaPlayer

/**
 * Events of one MusicPlayer.playAudioWithListener call.
 */
interface PlayerListener {
    fun onPrepared(mediaPlayer: MediaPlayer?)
    fun onCompletion(mediaPlayer: MediaPlayer?)
    fun onError()
}
