/*
 * Plays line-by-line audio through one process-wide ExoPlayer and mirrors its state into a
 * platform MediaSession and a MediaStyle foreground notification. The exported lambdas and their
 * ByJs wrappers update cached fields at once, then run the player work on the main thread through
 * runOnMain, wrapped in beginOp/endOp. While any such command is pending, the ticker's
 * syncPlayerState does not sample the player. Otherwise, about every 120 ms, it copies position,
 * duration, pause, end and error state into the cached fields the getters return, and fires the
 * ended and error callbacks once per change. Session commands and media keys enter
 * TalverioSessionCallback and go to the dispatch helpers, which call a registered callback first and
 * otherwise act on the player. init must come before setSource, and destroy releases the player
 * and session and drops every callback.
 */
package uts.sdk.modules.talverioMediaSession

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters

import io.dcloud.uts.times
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

// 英语逐行听播放引擎：基于 Media3 ExoPlayer + Notification.MediaStyle
// MediaSession + 前台服务。锁屏、控制中心、蓝牙、耳机的暂停 / 恢复、上一句 / 下一句，
// 都通过 MediaSession.Callback 由系统媒体会话直接处理；onPrev / onNext / onPlayRequest /
// onPauseRequest 是给上层播放队列装订的业务边界回调，这里不维护 A/B 互斥课程或复读状态。

//主线程 Handler，首次使用时创建
var _handler: Handler? = null
//播放器单例
var _player: ExoPlayer? = null
//MediaSession 识别 Media key；系统控件和耳机命令先进入这里
var _session: MediaSession? = null
//执行顺次阻断：等挂起 player 操作结束后再同步 JS 状态
var _pendingOps: Int = 0
/**
 * True while the tick chain is alive; startTicker checks it to avoid a second chain, and tick
 * checks it so stopTicker ends the loop at the next posted tick.
 */
var _ticking: Boolean = false

/**
 * Last requested speed; setSource applies it to each new item, and every PlaybackState reports it.
 */
var _rate: Number = 1
/**
 * Set when the player reports STATE_ENDED; cleared by play, seek, stop, setSource, and by any tick
 * that sees a non-ended state.
 */
var _ended: Boolean = false
/**
 * Latch so dispatchEnded fires once per ended episode rather than on every tick while the player
 * stays ended.
 */
var _endedDispatched: Boolean = false
/**
 * Business callbacks; when one is null, the matching dispatch helper falls back to acting on the
 * player directly.
 */
var _onPrevCb: (() -> Unit)? = null
var _onNextCb: (() -> Unit)? = null
var _onPlayRequestCb: (() -> Unit)? = null
var _onPauseRequestCb: (() -> Unit)? = null
/**
 * Used as the notification title and session metadata title; setMeta replaces empty input with
 * DEFAULT_TITLE.
 */
var _title: String = "\u661f\u6cb3\u542c\u8bfb"
var _artist: String = "\u661f\u6cb3\u542c\u8bfb"
/**
 * When non-empty, replaces the artist as the notification content text; pause sets it, while play,
 * stop and setSource clear it.
 */
var _stateText: String = ""
/**
 * Commands set this before their main-thread work runs, and each tick then overwrites it from
 * playWhenReady; updatePlaybackState and dispatchToggle read it.
 */
var _paused: Boolean = true
/**
 * Cached in milliseconds so the JS getters never touch the player; duration is clamped to 0 while
 * the player reports it as unknown.
 */
var _positionMs: Long = 0
var _durationMs: Long = 0
/**
 * User-visible error text, cleared by setSource and clearLastError; _lastErrorText is the separate
 * key that stops one player error from being dispatched twice.
 */
var _errorMsg: String = ""
var _lastErrorText: String = ""

// 前台服务引用
var _service: TalverioPlaybackService? = null

// ─── 单例 & 工具 ─────────────────────────────────────────────────────────
val TICK_INTERVAL_MS: Long = 120  // 约 8Hz 同步播放位置与播完状态

/**
 * One ID for every startForeground call, so each rebuilt notification replaces the one before it.
 */
val NOTIFICATION_ID: Int = 2001

val NOTIFICATION_IMPORTANCE: Int = NotificationManager.IMPORTANCE_LOW // 有通知栏展示，默认不主动发声

val SESSION_FLAGS: Int = MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS

val PLAYBACK_ACTIONS: Long = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SEEK_TO

/**
 * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; FLAG_UPDATE_CURRENT keeps
 * one intent per request code and refreshes its contents.
 */
val PI_FLAGS: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

/**
 * Used by name in explicit intents, so it must match the service's fully qualified class name.
 */
val SERVICE_CLASS: String = "uts.sdk.modules.talverioMediaSession.TalverioPlaybackService"

val CONTENT_REQUEST_CODE: Int = 300

/**
 * Each notification action has its own request code, so the three PendingIntents stay separate.
 */
val ACTION_PREV_CODE: Int = 101

val ACTION_TOGGLE_CODE: Int = 102

val ACTION_NEXT_CODE: Int = 103

val ACTION_PREV: String = "talverio.media.action.PREV"

val ACTION_TOGGLE: String = "talverio.media.action.TOGGLE"

val ACTION_NEXT: String = "talverio.media.action.NEXT"

val ZERO_POSITION: Long = 0

val DEFAULT_TITLE: String = "\u661f\u6cb3\u542c\u8bfb"

/**
 * A channel's settings are fixed once created, and ensureChannel never updates an existing one, so
 * changed channel settings need a new ID.
 */
val CHANNEL_ID: String = "talverio_media_playback_v1"

val CHANNEL_NAME: String = "\u64ad\u653e\u63a7\u5236"

/**
 * Created lazily and bound to the main looper, so everything posted through it runs on the UI
 * thread.
 */
fun mainHandler(): Handler {
	if (_handler == null) {
		_handler = Handler(Looper.getMainLooper())
	}
	return _handler!!
}

/**
 * A worker thread with no looper gets false here, so runOnMain posts its work instead of running
 * it inline.
 */
fun isMainThread(): Boolean {
	val looper = Looper.myLooper()
	if (looper == null) {
		return false
	}
	return looper == Looper.getMainLooper()
}

/**
 * On the main thread the task runs before this returns; from any other thread the caller returns
 * first and the task runs later.
 */
fun runOnMain(task: () -> Unit) {
	if (isMainThread()) {
		task()
		return
	}
	mainHandler().post {
		task()
	}
}

/**
 * Every runOnMain body in the commands below calls endOp on each exit path to balance this.
 * Both are synchronized, as commands count up on the JS thread while posted tasks count down on main.
 */
@Synchronized
fun beginOp() {
	_pendingOps = _pendingOps + 1
}

@Synchronized
fun endOp() {
	// Floored at zero: destroy resets the counter, and an operation posted earlier then calls
	// endOp at 0, which leaves it at 0 instead of -1.
	if (_pendingOps > 0) {
		_pendingOps = _pendingOps - 1
	}
}

fun appContext(): Context? {
	return UTSAndroid.getAppContext()
}

// ─── MediaSession 回调 ───────────────────────────────────────────────────
// 系统媒体键 / 蓝牙键 / 控制中心的命令经这里分发；未注册业务回调时直接操作当前 player。

fun dispatchPrev() {
	val cb = _onPrevCb
	if (cb != null) {
		cb()
		return
	}
	// Fallback restarts the current item from position 0.
	val player = _player
	if (player != null) {
		player.seekTo(ZERO_POSITION)
	}
}

fun dispatchNext() {
	val cb = _onNextCb
	if (cb != null) {
		cb()
		return
	}
	// Fallback seeks to the end, so the next tick sees STATE_ENDED and fires ended; nothing
	// happens while the duration is unknown (0 or less).
	val player = _player
	if (player != null) {
		val duration = player.getDuration()
		if (duration > ZERO_POSITION) {
			player.seekTo(duration)
		}
	}
}

fun dispatchToggle() {
	// Chooses by the cached _paused flag, which can lag the player by up to one tick.
	if (!_paused) {
		dispatchPauseRequest()
	} else {
		dispatchPlayRequest()
	}
}

fun dispatchPlayRequest() {
	val cb = _onPlayRequestCb
	if (cb != null) {
		cb()
		return
	}
	play()
}

fun dispatchPauseRequest() {
	val cb = _onPauseRequestCb
	if (cb != null) {
		cb()
		return
	}
	// Fallback pause shows a fixed state text in the notification.
	pause("\u5df2\u6682\u505c")
}

fun dispatchEnded() {
	// No fallback: with no ended callback registered, nothing happens beyond the state update in
	// syncPlayerState.
	val cb = _onEndedCb
	if (cb != null) {
		cb()
	}
}

fun dispatchError(message: String) {
	val cb = _onErrorCb
	if (cb != null) {
		cb(message)
	}
}

// ─── 播放状态 → MediaSession / 通知 ──────────────────────────────────────

fun startTicker() {
	if (_ticking) {
		return
	}
	_ticking = true
	scheduleTick()
}

fun scheduleTick() {
	// Each tick schedules exactly one successor after syncing, which keeps a single self-renewing
	// chain at TICK_INTERVAL_MS.
	mainHandler().postDelayed({
		tick()
	}, TICK_INTERVAL_MS)
}

fun tick() {
	if (!_ticking) {
		return
	}
	syncPlayerState()
	scheduleTick()
}

fun stopTicker() {
	_ticking = false
}

fun syncPlayerState() {
	// Skips while a command is pending, so an early state set off the main thread is not undone;
	// for example, play sets _paused false and posts, and a tick run before that post would read
	// playWhenReady false and flip it back.
	if (_pendingOps > 0 || _player == null) {
		return
	}
	val player = _player!!
	_positionMs = player.getCurrentPosition()
	val duration = player.getDuration()
	// Before preparation the player reports a negative unset duration, which becomes 0 here.
	_durationMs = if (duration > ZERO_POSITION) duration else ZERO_POSITION
	// An ended or failed track stays paused while play-when-ready is still set.
	_paused = !player.getPlayWhenReady() || player.getPlaybackState() == Player.STATE_ENDED || player.getPlayerError() != null
	// On the first ended tick, position is pinned to the duration and the session is told PAUSED
	// before the ended callback runs.
	if (player.getPlaybackState() == Player.STATE_ENDED) {
		if (!_endedDispatched) {
			_endedDispatched = true
			_ended = true
			_paused = true
			_positionMs = _durationMs
			updatePlaybackState()
			dispatchEnded()
		}
	} else {
		// Any non-ended state re-arms the latch, so seeking back and playing to the end fires
		// ended again.
		_endedDispatched = false
		_ended = false
	}
	// Errors are deduplicated by message: the same text seen on many ticks is dispatched once, and
	// the key is reset once the player has no error.
	val err: ExoPlaybackException? = player.getPlayerError()
	if (err == null) {
		_lastErrorText = ""
		return
	}
	val msg = err.message ?: "\u97f3\u9891\u64ad\u653e\u5931\u8d25"
	if (msg != _lastErrorText) {
		_lastErrorText = msg
		_errorMsg = msg
		_paused = true
		updatePlaybackState()
		dispatchError(msg)
	}
}

fun drawableId(context: Context, name: String, fromSystem: Boolean): Int {
	// getIdentifier returns 0 for a missing name; fromSystem searches the framework package
	// instead of the app.
	val pkg = if (fromSystem) "android" else context.getPackageName()
	return context.getResources().getIdentifier(name, "drawable", pkg)
}

fun iconIdIn(context: Context, name: String, kind: String): Int {
	return context.getResources().getIdentifier(name, kind, context.getPackageName())
}

// 小图标依次查 mipmap、drawable 中的常用资源名，再退回应用图标，最后用系统播放图标。
fun smallIconId(context: Context): Int {
	val iconMipmapId = iconIdIn(context, "icon", "mipmap")
	if (iconMipmapId > 0) { return iconMipmapId }
	val launcherMipmapId = iconIdIn(context, "ic_launcher", "mipmap")
	if (launcherMipmapId > 0) { return launcherMipmapId }
	val splashMipmapId = iconIdIn(context, "splash", "mipmap")
	if (splashMipmapId > 0) { return splashMipmapId }
	val pushMipmapId = iconIdIn(context, "push", "mipmap")
	if (pushMipmapId > 0) { return pushMipmapId }
	val iconfontMipmapId = iconIdIn(context, "iconfont", "mipmap")
	if (iconfontMipmapId > 0) { return iconfontMipmapId }
	val launcherForegroundMipmapId = iconIdIn(context, "ic_launcher_foreground", "mipmap")
	if (launcherForegroundMipmapId > 0) { return launcherForegroundMipmapId }
	val iconDrawableId = iconIdIn(context, "icon", "drawable")
	if (iconDrawableId > 0) { return iconDrawableId }
	val launcherDrawableId = iconIdIn(context, "ic_launcher", "drawable")
	if (launcherDrawableId > 0) { return launcherDrawableId }
	val splashDrawableId = iconIdIn(context, "splash", "drawable")
	if (splashDrawableId > 0) { return splashDrawableId }
	val pushDrawableId = iconIdIn(context, "push", "drawable")
	if (pushDrawableId > 0) { return pushDrawableId }
	val iconfontDrawableId = iconIdIn(context, "iconfont", "drawable")
	if (iconfontDrawableId > 0) { return iconfontDrawableId }
	try {
		// getApplicationInfo throws for an unknown package; that case is swallowed and the lookup
		// falls through to the system icon.
		val appInfo: ApplicationInfo? = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)
		if (appInfo != null && appInfo.icon > 0) {
			return appInfo.icon
		}
	} catch (e: Throwable) {}
	val mediaPlayIconId = drawableId(context, "ic_media_play", true)
	if (mediaPlayIconId > 0) { return mediaPlayIconId }
	// 0 makes buildNotification leave the small icon unset.
	return 0
}

fun ensureChannel(context: Context) {
	val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
	// An existing channel is returned early, so settings the user changed on it are kept.
	if (manager.getNotificationChannel(CHANNEL_ID) != null) {
		return
	}
	val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NOTIFICATION_IMPORTANCE)
	channel.setShowBadge(false)
	channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
	manager.createNotificationChannel(channel)
}

fun actionPendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
	// Explicit component intent carrying the action string; PendingIntent.getService delivers it
	// to the service's start command.
	val intent = Intent()
	intent.setComponent(ComponentName(context, SERVICE_CLASS))
	intent.setAction(action)
	return PendingIntent.getService(context, requestCode, intent, PI_FLAGS)
}

fun contentPendingIntent(context: Context): PendingIntent? {
	val launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
	// Null when the package has no launcher activity; the notification then has no tap action.
	if (launchIntent == null) {
		return null
	}
	return PendingIntent.getActivity(context, CONTENT_REQUEST_CODE, launchIntent, PI_FLAGS)
}

fun addAction(context: Context, builder: Notification.Builder, iconName: String, label: String, action: String, requestCode: Int) {
	val icon = drawableId(context, iconName, true)
	// The action is left out when the framework has no drawable by that name.
	if (icon <= 0) {
		return
	}
	val pending = actionPendingIntent(context, action, requestCode)
	builder.addAction(Notification.Action.Builder(icon, label, pending).build())
}

fun buildNotification(context: Context, playing: Boolean): Notification {
	val builder = Notification.Builder(context, CHANNEL_ID)
	val smallIcon = smallIconId(context)
	if (smallIcon > 0) {
		builder.setSmallIcon(smallIcon)
	}
	builder.setContentTitle(_title)
	builder.setContentText(if (_stateText.length > 0) _stateText else _artist)
	// Ongoing only while playing, so a paused notification can be swiped away.
	builder.setOngoing(playing)
	builder.setAutoCancel(false)
	builder.setOnlyAlertOnce(true)
	builder.setShowWhen(false)
	builder.setVisibility(Notification.VISIBILITY_PUBLIC)
	builder.setCategory(Notification.CATEGORY_TRANSPORT)
	val content = contentPendingIntent(context)
	if (content != null) {
		builder.setContentIntent(content)
	}

	// The order prev, toggle, next gives indexes 0, 1 and 2, which setShowActionsInCompactView
	// below refers to.
	addAction(context, builder, "ic_media_previous", "\u4e0a\u4e00\u53e5", ACTION_PREV, ACTION_PREV_CODE)
	if (playing) {
		addAction(context, builder, "ic_media_pause", "\u6682\u505c", ACTION_TOGGLE, ACTION_TOGGLE_CODE)
	} else {
		addAction(context, builder, "ic_media_play", "\u64ad\u653e", ACTION_TOGGLE, ACTION_TOGGLE_CODE)
	}
	addAction(context, builder, "ic_media_next", "\u4e0b\u4e00\u53e5", ACTION_NEXT, ACTION_NEXT_CODE)

	val style = Notification.MediaStyle()
	val session = _session
	if (session != null) {
		// The session token ties the notification to the session's state and transport controls.
		style.setMediaSession(session.getSessionToken())
	}
	style.setShowActionsInCompactView(0, 1, 2)
	builder.setStyle(style)
	return builder.build()
}

fun showForeground(playing: Boolean) {
	val context = _service
	// With no service yet, this call only starts the service, and no notification is posted on
	// this pass.
	if (context == null) {
		startService()
		return
	}
	try {
		ensureChannel(context)
		val notification = buildNotification(context, playing)
		// From Android Q on, the foreground type must be given and match the service's declared
		// media playback type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			context.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
		} else {
			context.startForeground(NOTIFICATION_ID, notification)
		}
	} catch (e: Throwable) {}
}

fun hideNotification() {
	val service = _service
	if (service != null) {
		try {
			// Removes the notification, then stops the service; _service itself is not cleared
			// here.
			service.stopForeground(true)
			service.stopSelf()
		} catch (e: Throwable) {}
	}
}

fun startService() {
	val context = appContext()
	if (context == null) {
		return
	}
	try {
		val intent = Intent()
		intent.setComponent(ComponentName(context, SERVICE_CLASS))
		// A service started this way must call startForeground soon after, or the system stops it.
		context.startForegroundService(intent)
	} catch (e: Throwable) {}
}

fun stopService() {
	val context = appContext()
	if (context == null) {
		return
	}
	try {
		val intent = Intent()
		intent.setComponent(ComponentName(context, SERVICE_CLASS))
		context.stopService(intent)
	} catch (e: Throwable) {}
}

fun updatePlaybackState() {
	// PLAYING versus PAUSED comes from the cached _paused, not the player, so callers set _paused
	// first; the position is read live, and no player means STOPPED at 0.
	if (_session == null) {
		return
	}
	val player = _player
	val session = _session!!
	val builder = PlaybackState.Builder()
	builder.setActions(PLAYBACK_ACTIONS)
	if (player == null) {
		builder.setState(PlaybackState.STATE_STOPPED, ZERO_POSITION, _rate.toFloat())
	} else {
		val position = player.getCurrentPosition()
		if (!_paused) {
			builder.setState(PlaybackState.STATE_PLAYING, position, _rate.toFloat())
		} else {
			builder.setState(PlaybackState.STATE_PAUSED, position, _rate.toFloat())
		}
	}
	session.setPlaybackState(builder.build())
}

fun updateMetadata() {
	// 把缓存的标题和作者推到 MediaSession。
	if (_session == null) {
		return
	}
	val session = _session!!
	val builder = MediaMetadata.Builder()
	builder.putString(MediaMetadata.METADATA_KEY_TITLE, _title)
	builder.putString(MediaMetadata.METADATA_KEY_ARTIST, _artist)
	// The album field also carries the artist text.
	builder.putString(MediaMetadata.METADATA_KEY_ALBUM, _artist)
	session.setMetadata(builder.build())
}

fun ensureSession(context: Context) {
	// Created and activated once; if creation throws, _session stays null and updateMetadata and
	// updatePlaybackState do nothing.
	if (_session == null) {
		try {
			val session = MediaSession(context, "talverio_playback")
			session.setFlags(SESSION_FLAGS)
			session.setCallback(TalverioSessionCallback())
			session.setActive(true)
			_session = session
		} catch (e: Throwable) {}
	}
}

fun ensurePlayer(context: Context) {
	if (_player != null) {
		return
	}
	try {
		// usage 为媒体播放，contentType 为语音
		val attrs = AudioAttributes.Builder()
			.setUsage(C.USAGE_MEDIA)
			.setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
			.build()
		val player = ExoPlayer.Builder(context)
			.setSeekParameters(SeekParameters.EXACT) // 精确跳转
			.build()
		// true lets ExoPlayer request and react to audio focus itself.
		player.setAudioAttributes(attrs, true)
		player.setHandleAudioBecomingNoisy(true)    // 断耳机外放自动暂停
		player.setWakeMode(C.WAKE_MODE_LOCAL)       // 锁屏后保持 CPU 唤醒
		_player = player
	} catch (e: Throwable) {
		// On failure _player stays null, so every later command only balances its op counter; the
		// text is readable through getLastError.
		_errorMsg = "\u64ad\u653e\u5668\u521d\u59cb\u5316\u5931\u8d25"
	}
}


fun setup(context: Context) {
	// The player comes first because session callbacks act on it; startTicker is idempotent, so
	// calling setup again does not add a second tick chain.
	ensurePlayer(context)
	ensureSession(context)
	updateMetadata()
	updatePlaybackState()
	startTicker()
}

// ─── 对外 API ────────────────────────────────────────────────────────────

// 初始化播放器（必须在加载音频前调用，已初始化则幂等）
// 不在主线程时丢到主线程做，立刻返回 true。
val init: () -> Boolean = fun(): Boolean {
	val context = appContext()
	if (context == null) {
		return false
	}
	// On the main thread the return value tells whether ensurePlayer succeeded.
	if (isMainThread()) {
		setup(context)
		return _player != null
	}
	mainHandler().post {
		setup(context)
	}
	return true
}

// 设置音频源
val setSource: (url: String) -> Unit = fun(url: String) {
	// Caches are reset at once, so the getters report a paused track at 0 even before the
	// main-thread work runs.
	_ended = false
	_endedDispatched = false
	_lastErrorText = ""
	_paused = true
	_stateText = ""
	_positionMs = ZERO_POSITION
	_durationMs = ZERO_POSITION
	_errorMsg = ""
	beginOp()
	runOnMain(fun() {
		val player = _player
		if (player == null) {
			endOp()
			return
		}
		try {
			player.setMediaItem(MediaItem.fromUri(url))
			// The cached speed is applied to the new item; prepare does not start playback, so the
			// track stays paused until play.
			player.setPlaybackParameters(PlaybackParameters(_rate.toFloat(), 1.0f))
			player.prepare()
			updateMetadata()
			updatePlaybackState()
		} catch (e: Throwable) {}
		endOp()
	})
}

// 播放
val play: () -> Unit = fun() {
	// 先置状态，updatePlaybackState 才会上报 PLAYING。
	_paused = false
	_ended = false
	_stateText = ""
	beginOp()
	runOnMain(fun() {
		val player = _player
		if (player == null) {
			endOp()
			return
		}
		try {
			updatePlaybackState()
			// The foreground notification is posted before audio starts.
			showForeground(true)
			player.play()
		} catch (e: Throwable) {}
		endOp()
	})
}

// 暂停；stateText 可传「已暂停」等字符串给通知栏展示。
val pause: (stateText: String) -> Unit = fun(stateText: String) {
	_paused = true
	_stateText = stateText
	beginOp()
	runOnMain(fun() {
		val player = _player
		if (player == null) {
			endOp()
			return
		}
		try {
			player.pause()
			// Caches the position right after pausing so getCurrentTime is exact without waiting
			// for a tick.
			_positionMs = player.getCurrentPosition()
			updatePlaybackState()
			showForeground(false)
		} catch (e: Throwable) {}
		endOp()
	})
}

// 停止播放并回到开头，关闭通知与前台服务
val stop: () -> Unit = fun() {
	// The player is only paused and rewound, not released, so a later play re-enters the
	// foreground through showForeground.
	_paused = true
	_ended = false
	_stateText = ""
	_positionMs = ZERO_POSITION
	beginOp()
	runOnMain(fun() {
		val player = _player
		if (player != null) {
			try {
				player.pause()
				player.seekTo(ZERO_POSITION)
			} catch (e: Throwable) {}
		}
		updatePlaybackState()
		hideNotification()
		endOp()
	})
}

// 跳转到指定时间（秒）
// timeSec 是秒，内部转 ms；播放中跳转只更新位置，不改变 playWhenReady。
val seek: (timeSec: Number) -> Unit = fun(timeSec: Number) {
	// Example: 2.5 s gives 2500 ms; toLong truncates, so 1.2345 s gives 1234 ms.
	val ms = (timeSec * 1000).toLong()
	_ended = false
	beginOp()
	runOnMain(fun() {
		val player = _player
		if (player == null) {
			endOp()
			return
		}
		try {
			player.seekTo(ms)
			_positionMs = player.getCurrentPosition()
			updatePlaybackState()
		} catch (e: Throwable) {}
		endOp()
	})
}

// 设置播放速度
val setRate: (rate: Number) -> Unit = fun(rate: Number) {
	// Cached even without a player, so the next setSource applies it; pitch stays at 1.0.
	_rate = rate
	runOnMain(fun() {
		val player = _player
		if (player != null) {
			player.setPlaybackParameters(PlaybackParameters(rate.toFloat(), 1.0f))
		}
		updatePlaybackState()
	})
}

// 设置通知栏 / 锁屏媒体元数据（cover 暂未使用）
val setMeta: (title: String, artist: String, cover: String) -> Unit = fun(title: String, artist: String, cover: String) {
	_title = if (title.length > 0) title else DEFAULT_TITLE
	_artist = if (artist.length > 0) artist else DEFAULT_TITLE
	runOnMain(fun() {
		updateMetadata()
		// Refreshes the notification only when the service already exists, so setMeta alone never
		// starts the service.
		if (_service != null) {
			showForeground(!_paused)
		}
	})
}

// 获取当前播放时间（秒）
val getCurrentTime: () -> Number = fun(): Number { return _positionMs / 1000.0 }

// 获取总时长（秒）
val getDuration: () -> Number = fun(): Number { return _durationMs / 1000.0 }

// 是否已暂停
val isPaused: () -> Boolean = fun(): Boolean { return _paused }

// 是否播放结束
val isEnded: () -> Boolean = fun(): Boolean { return _ended }

// 获取最后错误文本
val getLastError: () -> String = fun(): String { return _errorMsg }

// 清空错误缓存
val clearLastError: () -> Unit = fun() {
	// Only the user-visible text is cleared; _lastErrorText is kept, so the same player error is
	// not dispatched again.
	_errorMsg = ""
}

// 销毁播放器，停止通知栏与前台服务。
val destroy: () -> Unit = fun() {
	// Callbacks are dropped at once so nothing fires during teardown; _pendingOps is forced to 0
	// because any posted operations then run against a null player.
	_onEndedCb = null
	_onErrorCb = null
	_onPrevCb = null
	_onNextCb = null
	_onPlayRequestCb = null
	_onPauseRequestCb = null
	stopTicker()
	_pendingOps = 0
	_paused = true
	_ended = false
	_endedDispatched = false
	_lastErrorText = ""
	_positionMs = ZERO_POSITION
	runOnMain(fun() {
		val player = _player
		// Nulled before release, so any operation that runs after this sees no player.
		_player = null
		if (player != null) {
			try {
				player.stop()
				player.release()
			} catch (e: Throwable) {}
		}
		val session = _session
		_session = null
		if (session != null) {
			try {
				session.setActive(false)
				session.release()
			} catch (e: Throwable) {}
		}
		hideNotification()
		stopService()
	})
}

// ─── 播放结束回调 ────────────────────────────────────────────────────────
var _onEndedCb: (() -> Unit)? = null
// 注册监听器：设置播放结束回调
val onEnded: (cb: () -> Unit) -> Unit = fun(cb: () -> Unit) {
	// Single slot: registering again replaces the earlier callback.
	_onEndedCb = cb
}

// 取消监听器
val offEnded: () -> Unit = fun() {
	_onEndedCb = null
}

// ─── 播放错误回调 ────────────────────────────────────────────────────────
var _onErrorCb: ((message: String) -> Unit)? = null

// 注册错误监听器，回调入参是最近一次错误文本。
val onError: (cb: (message: String) -> Unit) -> Unit = fun(cb: (message: String) -> Unit) {
	_onErrorCb = cb
}

// 取消错误监听
val offError: () -> Unit = fun() {
	_onErrorCb = null
}

// ─── 通知栏上一句（对外接口） ────────────────────────────────────────────
val onPrev: (cb: () -> Unit) -> Unit = fun(cb: () -> Unit) {
	_onPrevCb = cb
}

// 取消监听器
val offPrev: () -> Unit = fun() {
	_onPrevCb = null
}

// ─── 通知栏下一句（对外接口） ────────────────────────────────────────────
val onNext: (cb: () -> Unit) -> Unit = fun(cb: () -> Unit) {
	_onNextCb = cb
}

// 取消监听器
val offNext: () -> Unit = fun() {
	_onNextCb = null
}

// ─── 系统或蓝牙键请求播放（对外接口） ─────────────────────────────────────
val onPlayRequest: (cb: () -> Unit) -> Unit = fun(cb: () -> Unit) {
	_onPlayRequestCb = cb
}

// 取消监听器
val offPlayRequest: () -> Unit = fun() {
	_onPlayRequestCb = null
}

// ─── 系统或蓝牙键请求暂停（对外接口） ─────────────────────────────────────
val onPauseRequest: (cb: () -> Unit) -> Unit = fun(cb: () -> Unit) {
	_onPauseRequestCb = cb
}

// 取消监听器
val offPauseRequest: () -> Unit = fun() {
	_onPauseRequestCb = null
}

// ─── JS 桥接入口 ─────────────────────────────────────────────────────────
fun initByJs(): Boolean {
	return init()
}

fun setSourceByJs(url: String) {
	setSource(url)
}

fun playByJs() {
	play()
}

fun pauseByJs(stateText: String) {
	pause(stateText)
}

fun stopByJs() {
	stop()
}

fun seekByJs(timeSec: Number) {
	seek(timeSec)
}

fun setRateByJs(rate: Number) {
	setRate(rate)
}

fun setMetaByJs(title: String, artist: String, cover: String) {
	setMeta(title, artist, cover)
}

fun getCurrentTimeByJs(): Number {
	return getCurrentTime()
}

fun getDurationByJs(): Number {
	return getDuration()
}

fun isPausedByJs(): Boolean {
	return isPaused()
}

fun isEndedByJs(): Boolean {
	return isEnded()
}

fun getLastErrorByJs(): String {
	return getLastError()
}

fun clearLastErrorByJs() {
	clearLastError()
}

fun destroyByJs() {
	destroy()
}

// JS 回调首次注册时包装成函数并缓存到 fnJS，之后复用同一个包装
fun onEndedByJs(callback: UTSCallback) {
	// The wrapper is cached on the UTSCallback, so registering the same JS function again reuses
	// one wrapper; the cast expects the shape that the else branch stores.
	onEnded(if (callback.fnJS != null) callback.fnJS as () -> Unit else {
		callback.fnJS = fun() { callback() }
		callback.fnJS as () -> Unit
	})
}

fun offEndedByJs() {
	offEnded()
}

fun onErrorByJs(callback: UTSCallback) {
	onError(if (callback.fnJS != null) callback.fnJS as (message: String) -> Unit else {
		callback.fnJS = fun(message: String) { callback(message) }
		callback.fnJS as (message: String) -> Unit
	})
}

fun offErrorByJs() {
	offError()
}

fun onPrevByJs(callback: UTSCallback) {
	onPrev(if (callback.fnJS != null) callback.fnJS as () -> Unit else {
		callback.fnJS = fun() { callback() }
		callback.fnJS as () -> Unit
	})
}

fun offPrevByJs() {
	offPrev()
}

fun onNextByJs(callback: UTSCallback) {
	onNext(if (callback.fnJS != null) callback.fnJS as () -> Unit else {
		callback.fnJS = fun() { callback() }
		callback.fnJS as () -> Unit
	})
}

fun offNextByJs() {
	offNext()
}

fun onPlayRequestByJs(callback: UTSCallback) {
	onPlayRequest(if (callback.fnJS != null) callback.fnJS as () -> Unit else {
		callback.fnJS = fun() { callback() }
		callback.fnJS as () -> Unit
	})
}

fun offPlayRequestByJs() {
	offPlayRequest()
}

fun onPauseRequestByJs(callback: UTSCallback) {
	onPauseRequest(if (callback.fnJS != null) callback.fnJS as () -> Unit else {
		callback.fnJS = fun() { callback() }
		callback.fnJS as () -> Unit
	})
}

fun offPauseRequestByJs() {
	offPauseRequest()
}
