/*
 * Base class for the module's Robolectric tests. setUp resets the module's top-level state and
 * calls host. A test then calls the module's ByJs functions and idle. idle advances the main
 * looper and turns the start and stop requests the application records into one
 * ServiceController's lifecycle. notification, sessionState, sessionMeta and sessionCallback read
 * the results back. host intercepts the session binder so these reads work. tearDown destroys the
 * module after every test.
 */
package uts.sdk.modules.talverioMediaSession

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Plays the host's and Android's part around the module under Robolectric: hands in the app
 * context, tells the media framework how long the audio is, runs the service that the module
 * starts and stops, and records what the module tells its MediaSession (Robolectric's session
 * service drops it).
 */
@RunWith(RobolectricTestRunner::class)
open class ModuleHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Controller of the running TalverioPlaybackService, or null while none runs. Only idle sets
     * and clears it.
     */
    var service: ServiceController<TalverioPlaybackService>? = null
    /**
     * The latest first argument of each call the module made on its session binder, keyed by
     * method name. A later call overwrites an earlier one, so an entry such as setPlaybackState
     * holds the current value.
     */
    val sessionCalls = HashMap<String, Any?>()
    /**
     * Incremented for each delivered start, so each onStartCommand gets a new id, as the platform
     * gives.
     */
    private var startId = 0

    /**
     * Can be called again to register another source. MediaInfo(lengthMs, 0) gives that source a
     * duration of lengthMs and no preparation delay.
     */
    fun host(source: String, lengthMs: Int) {
        UTSAndroid.setAppContext(app)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(lengthMs, 0))
        val manager = app.getSystemService(MediaSessionManager::class.java)
        val field = MediaSessionManager::class.java.getDeclaredField("mService")
        field.isAccessible = true
        // Replaces the manager's binder service with a proxy that forwards every call. Only the
        // result of createSession is wrapped again, so each new session records its calls into
        // sessionCalls.
        field.set(manager, forward(field.get(manager)) { method, _, result ->
            if (method.name != "createSession") result else forward(result!!) { call, args, back ->
                sessionCalls[call.name] = args?.firstOrNull()
                // The real result is returned unchanged, so the session behaves as if unwrapped.
                back
            }
        })
    }

    /**
     * The module keeps its state in top-level variables that outlive a single test, so they are
     * reset before host registers SOURCE with a 5000 ms length.
     */
    @Before fun setUp() {
        _handler = null
        _title = DEFAULT_TITLE
        _artist = DEFAULT_TITLE
        _stateText = ""
        _rate = 1
        _errorMsg = ""
        _durationMs = 0
        host(SOURCE, 5000)
    }

    @After fun tearDown() {
        // Idling afterwards lets the stop the module requests destroy the service controller.
        destroyByJs()
        idle(0)
    }

    /** Lets time pass on the main thread, then does what Android does with started/stopped services. */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (true) {
            // Drains every queued start. The first builds and creates the controller from its
            // intent; later ones reuse it, as one running service receives several starts.
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(TalverioPlaybackService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        val controller = service ?: return
        // Reading nextStoppedService consumes the record. Either a stop from the app or stopSelf
        // destroys the controller.
        if (shadowOf(app).nextStoppedService != null || shadowOf(controller.get()).isStoppedBySelf) {
            controller.destroy()
            service = null
        }
    }

    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NOTIFICATION_ID)

    /**
     * Throws if the module has made no such call yet, since null cannot be cast to the non-null
     * type.
     */
    fun sessionState(): PlaybackState = sessionCalls["setPlaybackState"] as PlaybackState

    fun sessionMeta(): MediaMetadata = sessionCalls["setMetadata"] as MediaMetadata

    /** The callback the module registered on its session, as the session's handler holds it. */
    fun sessionCallback(): MediaSession.Callback = field(field(_session!!, "mCallback")!!, "mCallback") as MediaSession.Callback

    /**
     * getDeclaredField looks only at the runtime class itself, not at its superclasses.
     */
    private fun field(owner: Any, name: String): Any? {
        val f = owner.javaClass.getDeclaredField(name)
        f.isAccessible = true
        return f.get(owner)
    }

    /**
     * Builds a proxy for every interface of the target's class. The proxy invokes the real method
     * first, passing an empty array where a call has no arguments, and returns what after makes of
     * the result.
     */
    private fun forward(target: Any, after: (Method, Array<Any?>?, Any?) -> Any?): Any =
        Proxy.newProxyInstance(target.javaClass.classLoader, target.javaClass.interfaces) { _, method, args ->
            after(method, args, method.invoke(target, *(args ?: emptyArray())))
        }

    companion object {
        /**
         * Registered by setUp with a 5000 ms length, so tests see a duration of 5 s.
         */
        const val SOURCE = "https://example.test/line.mp3"
    }
}
