/*
 * Handles notification intents: onCreate registers this instance in the shared _service and shows
 * the foreground notification, then each start intent's action is routed to its dispatch function.
 */
package uts.sdk.modules.talverioMediaSession

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 承载媒体通知的服务：创建时登记自身并按当前暂停状态显示前台通知，
 * 通知按钮发来的上一首/下一首/播放-暂停动作在这里分发。
 */
open class TalverioPlaybackService : Service() {

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        _service = this
        ensureChannel(this)
        // The argument is true only while _paused is false.
        showForeground(!_paused)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PREV -> dispatchPrev()
            ACTION_NEXT -> dispatchNext()
            ACTION_TOGGLE -> dispatchToggle()
            null -> Unit
        }
        // Not sticky, so Android won't recreate the service after killing it.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        // 只有当前登记的就是本实例时才清除
        if (_service == this) {
            _service = null
        }
        super.onDestroy()
    }
}
