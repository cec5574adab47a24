/*
 * Tests how the module's transport controls reach the handlers registered from JS: notification
 * action buttons, MediaSession transport callbacks, media-button key events, the fallback to the
 * player when no handler is registered, and the caching of JS callback wrappers. Most tests start
 * with loadWithCallbacks. Each of its recorders appends a tag to calls. It then initializes the
 * module, loads SOURCE and advances one tick. The test then drives a control through ModuleHost's
 * helpers and compares calls with the expected sequence.
 */
package uts.sdk.modules.talverioMediaSession

import android.content.Intent
import android.view.KeyEvent
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException

class ControlsTest : ModuleHost() {
    /**
     * Tags appended by the recorders in the order they fire. Tests compare the whole list, so both
     * order and repeats count.
     */
    private val calls = ArrayList<String>()

    /**
     * Registers one recorder per control before initByJs, then advances one tick so that work the
     * module posted to the main looper has run before a test acts.
     */
    private fun loadWithCallbacks() {
        onPrev { calls.add("prev") }
        onNext { calls.add("next") }
        onPlayRequest { calls.add("play") }
        onPauseRequest { calls.add("pause") }
        initByJs()
        setSourceByJs(SOURCE)
        idle(TICK_INTERVAL_MS)
    }

    /**
     * Wraps a KeyEvent with the given action and code in a media-button intent, the form
     * onMediaButtonEvent reads it from.
     */
    private fun key(action: Int, code: Int): Intent =
        Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, code))

    /**
     * Playing starts the service through idle. Each notification action must target SERVICE_CLASS,
     * and sending them in button order must give prev, pause, next.
     */
    @Test fun notificationActionsReachTheServiceDispatchers() {
        loadWithCallbacks()
        playByJs()
        idle(0)
        val running = service!!.get()
        // The instance the controller runs must be the one the module holds in _service.
        assertSame(running, _service)
        val actions = notification()!!.actions
        // The three titles are compared as literal strings, in button order.
        assertEquals(listOf("\u4e0a\u4e00\u53e5", "\u6682\u505c", "\u4e0b\u4e00\u53e5"), actions.map { it.title.toString() })
        for (action in actions) {
            assertEquals(SERVICE_CLASS, shadowOf(action.actionIntent).savedIntent.component!!.className)
            action.actionIntent.send()
            // Running the looper after each send delivers that command before the next one, so
            // calls grows in button order.
            idle(0)
        }
        assertEquals(listOf("prev", "pause", "next"), calls)

        pauseByJs("")
        idle(0)
        // After pausing, the middle action is rebuilt with a different title and now requests
        // play.
        val toggle = notification()!!.actions[1]
        assertEquals("\u64ad\u653e", toggle.title.toString())
        toggle.actionIntent.send()
        idle(0)
        assertEquals("play", calls.last())

        // Destroying through the controller, not through the module, is expected to clear the
        // module's _service.
        service!!.destroy()
        assertNull(_service)
    }

    /**
     * Each transport callback maps to one recorder. onStop goes to the pause handler, which is why
     * pause appears twice. onSeekTo(3000) must move both the player and the reported session
     * position to 3000 ms.
     */
    @Test fun sessionTransportCallbacksDispatch() {
        loadWithCallbacks()
        val callback = sessionCallback()
        callback.onPlay()
        callback.onPause()
        callback.onStop()
        callback.onSkipToNext()
        callback.onSkipToPrevious()
        assertEquals(listOf("play", "pause", "pause", "next", "prev"), calls)
        callback.onSeekTo(3000)
        assertEquals(3000L, _player!!.getCurrentPosition())
        assertEquals(3000L, sessionState().position)
    }

    /**
     * For each handled code, ACTION_DOWN returns true and dispatches, while ACTION_UP returns
     * false and dispatches nothing. With the source loaded but not playing, HEADSETHOOK is
     * expected to record play, so five codes give five entries.
     */
    @Test fun mediaButtonsActOnKeyDownOnly() {
        loadWithCallbacks()
        val callback = sessionCallback()
        val handled = listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE)
        for (code in handled) {
            assertTrue(callback.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, code)))
            assertFalse(callback.onMediaButtonEvent(key(KeyEvent.ACTION_UP, code)))
        }
        assertEquals(listOf("prev", "next", "play", "play", "pause"), calls)

        // Other keys go to the platform default, which leaves a key it has no action for unhandled.
        assertFalse(callback.onMediaButtonEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)))
        assertEquals(5, calls.size)
    }

    /**
     * With every control handler removed, the session callbacks act on the player itself and no
     * recorder fires, so calls stays empty.
     */
    @Test fun controlsFallBackToThePlayerWithoutCallbacks() {
        var ended = 0
        onEnded { ended++ }
        loadWithCallbacks()
        offPrev()
        offNext()
        offPlayRequest()
        offPauseRequest()
        val callback = sessionCallback()

        callback.onPlay()
        idle(1000)
        assertFalse(isPausedByJs())
        // Skipping to previous expects the position back at 0.
        callback.onSkipToPrevious()
        assertEquals(0L, _player!!.getCurrentPosition())
        callback.onPause()
        idle(0)
        assertTrue(isPausedByJs())
        // After pausing, the notification text is compared with a literal.
        assertEquals("\u5df2\u6682\u505c", notification()!!.extras.getCharSequence("android.text").toString())
        // Skipping to next is expected to end the episode, so onEnded fires once after a tick.
        callback.onSkipToNext()
        idle(TICK_INTERVAL_MS)
        assertEquals(1, ended)
        assertTrue(calls.isEmpty())

        // Skipping right after setSource, before a tick has let the new source prepare, is
        // expected not to fire onEnded again.
        setSourceByJs(SOURCE)
        callback.onSkipToNext()
        idle(TICK_INTERVAL_MS)
        assertEquals(1, ended)
    }

    /**
     * Registering a JS callback stores its Kotlin wrapper on fnJS. Registering the same callback
     * again reuses that wrapper, which is also what _onPrevCb holds.
     */
    @Test fun jsCallbacksAreWrappedOnceAndRemovable() {
        val got = ArrayList<List<Any?>>()
        val js = object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                got.add(args.toList())
                return null
            }
        }
        onPrevByJs(js)
        val wrapper = js.fnJS
        onPrevByJs(js)
        assertSame(wrapper, js.fnJS)
        assertSame(wrapper, _onPrevCb)
        initByJs()
        sessionCallback().onSkipToPrevious()
        // The prev dispatch calls the JS function once, with no arguments.
        assertEquals(listOf(listOf<Any?>()), got)
        offPrevByJs()
        assertNull(_onPrevCb)

        val errors = ArrayList<List<Any?>>()
        onErrorByJs(object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                errors.add(args.toList())
                return null
            }
        })
        // The shadow player throws this exception when that source is set, and its message reaches
        // the JS error callback as the single argument.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.test/missing.mp3"), IOException("not found"))
        setSourceByJs("https://example.test/missing.mp3")
        idle(TICK_INTERVAL_MS)
        assertEquals(listOf(listOf<Any?>("not found")), errors)
        offErrorByJs()
        assertNull(_onErrorCb)
    }
}
