/*
 * Bridges system media controls to the module: each MediaSession callback calls the matching
 * shared dispatch function.
 */
package uts.sdk.modules.talverioMediaSession

import android.media.session.MediaSession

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
}
