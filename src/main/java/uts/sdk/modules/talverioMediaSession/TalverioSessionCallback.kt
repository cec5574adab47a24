/*
 * Bridges system media controls to the module: each MediaSession callback calls the matching
 * shared dispatch function.
 */
package uts.sdk.modules.talverioMediaSession

import android.content.Intent
import android.media.session.MediaSession
import android.os.Build
import android.view.KeyEvent

/**
 * MediaSession 的回调：把系统媒体控制的播放、暂停、停止、上一首、下一首转发给模块的分发函数。
 * 停止按暂停处理。
 */
open class TalverioSessionCallback : MediaSession.Callback() {

    override fun onPlay() {
        dispatchPlayRequest()
    }

    override fun onPause() {
        dispatchPauseRequest()
    }

    /**
     * The module never receives a separate stop signal.
     */
    override fun onStop() {
        dispatchPauseRequest()
    }

    override fun onSkipToNext() {
        dispatchNext()
    }

    override fun onSkipToPrevious() {
        dispatchPrev()
    }

    override fun onSeekTo(positionMs: Long) {
        // Seeks the player directly and pushes the new position to the session, without a business
        // callback or op counting.
        val player = _player
        if (player != null) {
            player.seekTo(positionMs)
            updatePlaybackState()
        }
    }

    override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
        // From Tiramisu on, the typed getParcelableExtra overload is used.
        val event: KeyEvent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java) else mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        if (event != null) {
            // Only key-down is handled, so one press does not run the action twice; other keys,
            // including play/pause, fall through to the platform default handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                val keyCode = event.getKeyCode()
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    dispatchPrev()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    dispatchNext()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    dispatchToggle()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    dispatchPlayRequest()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    dispatchPauseRequest()
                    return true
                }
            }
        }
        return super.onMediaButtonEvent(mediaButtonIntent)
    }
}
