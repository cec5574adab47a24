/*
 * Stand-in for androidx.media3.exoplayer, which no registry here serves: only the members this
 * module calls. It plays through the platform's android.media.MediaPlayer and reports that player's
 * position, duration, end and errors in ExoPlayer's terms.
 */
package androidx.media3.exoplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.PowerManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player

class ExoPlaybackException(message: String) : Exception(message)

class SeekParameters private constructor(val seekMode: Int) {
    companion object {
        val EXACT = SeekParameters(MediaPlayer.SEEK_CLOSEST)
        val DEFAULT = SeekParameters(MediaPlayer.SEEK_PREVIOUS_SYNC)
    }
}

class ExoPlayer private constructor(private val context: Context, private val seekParameters: SeekParameters) {

    class Builder(private val context: Context) {
        private var seekParameters = SeekParameters.DEFAULT

        fun setSeekParameters(seekParameters: SeekParameters): Builder {
            this.seekParameters = seekParameters
            return this
        }

        fun build(): ExoPlayer {
            return ExoPlayer(context.applicationContext, seekParameters)
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    private var item: MediaItem? = null
    private var attributes: AudioAttributes? = null
    private var focusRequest: AudioFocusRequest? = null
    private var noisyReceiver: BroadcastReceiver? = null
    private var wakeMode = 0
    private var parameters = PlaybackParameters(1.0f, 1.0f)
    private var playWhenReady = false
    private var playbackState = Player.STATE_IDLE
    private var error: ExoPlaybackException? = null
    /** Target of a seek MediaPlayer has not finished; ExoPlayer reports it as the position at once. */
    private var seekTarget: Long = -1

    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        attributes = audioAttributes
        // Only AUDIOFOCUS_LOSS pauses here. ExoPlayer also pauses or lowers the volume on
        // transient focus losses.
        focusRequest = if (!handleAudioFocus) null else AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes.toPlatform())
            .setOnAudioFocusChangeListener { change -> if (change == AudioManager.AUDIOFOCUS_LOSS) pause() }
            .build()
    }

    /** Pauses when the audio output is about to switch to the speaker, e.g. headphones unplugged. */
    fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) {
        // Passing false leaves an already registered receiver in place, while ExoPlayer stops
        // pausing on that event.
        if (handleAudioBecomingNoisy && noisyReceiver == null) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    pause()
                }
            }
            context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            noisyReceiver = receiver
        }
    }

    fun setWakeMode(wakeMode: Int) {
        this.wakeMode = wakeMode
    }

    fun setMediaItem(mediaItem: MediaItem) {
        releaseMediaPlayer()
        item = mediaItem
        error = null
        playbackState = Player.STATE_IDLE
    }

    fun setPlaybackParameters(playbackParameters: PlaybackParameters) {
        parameters = playbackParameters
        applyParameters()
    }

    fun prepare() {
        val source = item ?: return
        releaseMediaPlayer()
        error = null
        val player = MediaPlayer()
        mediaPlayer = player
        attributes?.let { player.setAudioAttributes(it.toPlatform()) }
        if (wakeMode == C.WAKE_MODE_LOCAL) {
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
        }
        player.setOnPreparedListener {
            playbackState = Player.STATE_READY
            if (playWhenReady) {
                start()
            }
        }
        player.setOnCompletionListener { playbackState = Player.STATE_ENDED }
        player.setOnSeekCompleteListener { seekTarget = -1 }
        player.setOnErrorListener { _, what, extra ->
            fail("MediaPlayer error $what ($extra)")
            true
        }
        playbackState = Player.STATE_BUFFERING
        try {
            player.setDataSource(context, Uri.parse(source.uri))
            player.prepareAsync()
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    fun play() {
        playWhenReady = true
        if (playbackState == Player.STATE_READY) {
            start()
        }
    }

    fun pause() {
        playWhenReady = false
        val player = mediaPlayer
        if (player != null && player.isPlaying()) {
            player.pause()
        }
    }

    fun stop() {
        releaseMediaPlayer()
        playbackState = Player.STATE_IDLE
    }

    fun release() {
        stop()
        noisyReceiver?.let { context.unregisterReceiver(it) }
        noisyReceiver = null
        focusRequest?.let { audioManager().abandonAudioFocusRequest(it) }
    }

    /** A position at or past the end ends playback, as seeking to the end of an item does. */
    fun seekTo(positionMs: Long) {
        val player = mediaPlayer
        // A seek before the player is ready is dropped here, whereas ExoPlayer keeps the position
        // and starts from it once prepared.
        if (player == null || (playbackState != Player.STATE_READY && playbackState != Player.STATE_ENDED)) {
            return
        }
        val duration = getDuration()
        if (positionMs >= duration) {
            if (player.isPlaying()) {
                player.pause()
            }
            player.seekTo(duration, seekParameters.seekMode)
            playbackState = Player.STATE_ENDED
            return
        }
        seekTarget = positionMs
        player.seekTo(positionMs, seekParameters.seekMode)
        if (playbackState == Player.STATE_ENDED) {
            playbackState = Player.STATE_READY
            if (playWhenReady) {
                start()
            }
        }
    }

    fun getCurrentPosition(): Long {
        if (playbackState == Player.STATE_ENDED) {
            return getDuration()
        }
        if (playbackState != Player.STATE_READY) {
            return 0
        }
        return if (seekTarget >= 0) seekTarget else mediaPlayer!!.getCurrentPosition().toLong()
    }

    fun getDuration(): Long {
        val player = mediaPlayer
        if (player == null || (playbackState != Player.STATE_READY && playbackState != Player.STATE_ENDED)) {
            return C.TIME_UNSET
        }
        return player.getDuration().toLong()
    }

    fun getPlayWhenReady(): Boolean {
        return playWhenReady
    }

    fun getPlaybackState(): Int {
        return playbackState
    }

    fun getPlayerError(): ExoPlaybackException? {
        return error
    }

    private fun start() {
        focusRequest?.let { audioManager().requestAudioFocus(it) }
        mediaPlayer?.start()
        applyParameters()
    }

    /** Only while playing: on a paused MediaPlayer a non-zero speed would start playback. */
    private fun applyParameters() {
        val player = mediaPlayer
        if (player != null && player.isPlaying()) {
            player.setPlaybackParams(PlaybackParams().setSpeed(parameters.speed).setPitch(parameters.pitch))
        }
    }

    private fun fail(message: String) {
        error = ExoPlaybackException(message)
        releaseMediaPlayer()
        playbackState = Player.STATE_IDLE
    }

    private fun releaseMediaPlayer() {
        seekTarget = -1
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun audioManager(): AudioManager {
        return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
}
