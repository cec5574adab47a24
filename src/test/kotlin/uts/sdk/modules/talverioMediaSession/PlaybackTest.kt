/*
 * Tests the module's playback commands against ShadowMediaPlayer with the 5-second SOURCE: init,
 * setSource, play, pause, stop, seek, rate, metadata, ended and error dispatch, the
 * pending-command counter and destroy. Each test issues ByJs commands and idles the main looper so
 * the module's ticks run. It then checks the getters, the calls recorded on the session binder and
 * the posted notification. load is the common start: init, set SOURCE, then one tick.
 */
package uts.sdk.modules.talverioMediaSession

import android.content.ContextWrapper
import android.media.MediaMetadata
import android.media.session.PlaybackState
import io.dcloud.uts.UTSAndroid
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
import java.util.concurrent.CountDownLatch

class PlaybackTest : ModuleHost() {
    /**
     * Expected text of getLastErrorByJs after a failed init, compared as a literal.
     */
    private val failedInit = "\u64ad\u653e\u5668\u521d\u59cb\u5316\u5931\u8d25"

    private fun load() {
        initByJs()
        setSourceByJs(SOURCE)
        idle(TICK_INTERVAL_MS)
    }

    /**
     * A second init must return true and keep the same player and session. The session is active,
     * received SESSION_FLAGS through setFlags, and ticking is on.
     */
    @Test fun initCreatesPlayerAndActiveSessionOnce() {
        assertTrue(initByJs())
        val player = _player
        val session = _session!!
        assertTrue(initByJs())
        assertSame(player, _player)
        assertSame(session, _session)
        assertTrue(session.isActive)
        assertEquals(SESSION_FLAGS, sessionCalls["setFlags"])
        assertTrue(_ticking)
    }

    /**
     * Init fails with no context and with a ContextWrapper that has no base context, whose
     * delegated calls fail. The last error then holds failedInit.
     */
    @Test fun initFailsWithoutAUsableContext() {
        UTSAndroid.setAppContext(null)
        assertFalse(initByJs())
        UTSAndroid.setAppContext(ContextWrapper(null))
        assertFalse(initByJs())
        assertEquals(failedInit, getLastErrorByJs())
    }

    /**
     * Duration reads 5.0 s from the 5000 ms registered in setUp. Seeking to 5 s, the full length,
     * ends the episode. A new setSource clears ended, pauses, and reads 0 for time and duration
     * until the next tick reports 5.0 again.
     */
    @Test fun setSourceResetsCachedStateAndReportsDuration() {
        load()
        assertEquals(5.0, getDurationByJs())
        playByJs()
        seekByJs(5)
        idle(TICK_INTERVAL_MS)
        assertTrue(isEndedByJs())
        setSourceByJs(SOURCE)
        assertFalse(isEndedByJs())
        assertTrue(isPausedByJs())
        assertEquals(0.0, getCurrentTimeByJs())
        assertEquals(0.0, getDurationByJs())
        idle(TICK_INTERVAL_MS)
        assertEquals(5.0, getDurationByJs())
    }

    @Test fun playPauseStopDriveNotificationAndSession() {
        load()
        playByJs()
        idle(1000)
        assertFalse(isPausedByJs())
        // The 0.13 s tolerance covers the gap between ticks and the 1000 ms idled.
        assertEquals(1.0, getCurrentTimeByJs().toDouble(), 0.13)
        assertEquals(PlaybackState.STATE_PLAYING, sessionState().state)
        // While playing, the notification must be ongoing.
        assertTrue(notification()!!.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        pauseByJs("paused here")
        val at = getCurrentTimeByJs()
        idle(500)
        assertTrue(isPausedByJs())
        // Paused time must not advance over the 500 ms idled.
        assertEquals(at, getCurrentTimeByJs())
        assertEquals(PlaybackState.STATE_PAUSED, sessionState().state)
        assertEquals("paused here", notification()!!.extras.getCharSequence("android.text").toString())

        // Stop resets time and session position to 0, removes the notification and stops the
        // service, which idle turns into a null controller.
        stopByJs()
        idle(TICK_INTERVAL_MS)
        assertEquals(0.0, getCurrentTimeByJs())
        assertEquals(0L, sessionState().position)
        assertNull(notification())
        assertNull(service)
    }

    @Test fun seekConvertsSecondsAndKeepsPlaying() {
        load()
        playByJs()
        idle(0)
        // 1.2345 s reads back as 1.234 s and 1234 ms, so 1234.5 ms is truncated, not rounded to
        // 1235. Seeking keeps the state playing.
        seekByJs(1.2345)
        assertEquals(1.234, getCurrentTimeByJs())
        assertEquals(1234L, sessionState().position)
        assertEquals(PlaybackState.STATE_PLAYING, sessionState().state)
        idle(TICK_INTERVAL_MS)
        assertFalse(isPausedByJs())
    }

    /**
     * The rate reaches the session's playbackSpeed at once and survives setSource, which leaves
     * the state paused.
     */
    @Test fun setRateAppliesNowAndToTheNextSource() {
        load()
        playByJs()
        setRateByJs(1.5)
        assertEquals(1.5f, sessionState().playbackSpeed)
        setSourceByJs(SOURCE)
        assertEquals(1.5f, sessionState().playbackSpeed)
        assertEquals(PlaybackState.STATE_PAUSED, sessionState().state)
    }

    @Test fun setMetaUpdatesSessionAndNotification() {
        load()
        // Metadata sent before play maps the title and the second argument to the session's title
        // and album, and starts no service.
        setMetaByJs("Line 1", "Teacher", "")
        assertEquals("Line 1", sessionMeta().getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals("Teacher", sessionMeta().getString(MediaMetadata.METADATA_KEY_ALBUM))
        idle(0)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(service)

        playByJs()
        idle(0)
        // Empty strings fall back to DEFAULT_TITLE for the notification title and the session
        // artist.
        setMetaByJs("", "", "")
        val extras = notification()!!.extras
        assertEquals(DEFAULT_TITLE, extras.getCharSequence("android.title").toString())
        assertEquals(DEFAULT_TITLE, sessionMeta().getString(MediaMetadata.METADATA_KEY_ARTIST))
    }

    /**
     * With a 5 s source, idling 5200 ms passes the end: onEnded fires once and time holds at 5.0.
     * More idling neither fires again nor resumes playback. Seeking to 4 s leaves 1 s, so 1200 ms
     * ends a second episode. After offEnded the count stays.
     */
    @Test fun endedFiresOncePerEpisode() {
        var ended = 0
        onEnded { ended++ }
        load()
        playByJs()
        idle(5200)
        assertEquals(1, ended)
        assertTrue(isEndedByJs())
        assertEquals(5.0, getCurrentTimeByJs())
        idle(500)
        assertEquals(1, ended)
        assertTrue(isPausedByJs())

        seekByJs(4)
        idle(1200)
        assertEquals(2, ended)
        offEnded()
        seekByJs(4)
        idle(1200)
        assertEquals(2, ended)
    }

    /**
     * The IOException message becomes the error, dispatched once over three ticks, and the session
     * shows paused. After clearLastErrorByJs, three more ticks report nothing new.
     */
    @Test fun playerErrorIsDispatchedOncePerMessage() {
        val errors = ArrayList<String>()
        onError { errors.add(it) }
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.test/missing.mp3"), IOException("not found"))
        initByJs()
        playByJs()
        setSourceByJs("https://example.test/missing.mp3")
        idle(TICK_INTERVAL_MS * 3)
        assertEquals(listOf("not found"), errors)
        assertEquals("not found", getLastErrorByJs())
        assertTrue(isPausedByJs())
        assertEquals(PlaybackState.STATE_PAUSED, sessionState().state)
        clearLastErrorByJs()
        idle(TICK_INTERVAL_MS * 3)
        assertEquals("", getLastErrorByJs())
        assertEquals(1, errors.size)
    }

    /**
     * Puts n pending ops on the counter first. Then one thread adds n more while this one removes
     * n. The latch releases both loops together so they overlap, and any lost update leaves
     * _pendingOps different from n.
     */
    @Test fun commandCounterKeepsUpdatesFromTheJsThread() {
        val n = 2_000_000
        repeat(n) { beginOp() }
        val go = CountDownLatch(2)
        val js = Thread { go.countDown(); go.await(); repeat(n) { beginOp() } }
        js.start()
        go.countDown()
        go.await()
        repeat(n) { endOp() }
        js.join()
        assertEquals(n, _pendingOps)
    }

    /**
     * After destroy, the player, session, notification, service and _service are all gone and the
     * session is inactive. Later play and seek commands change nothing, start no service and fire
     * no ended.
     */
    @Test fun destroyReleasesEverythingAndLaterCommandsDoNothing() {
        var ended = 0
        onEnded { ended++ }
        load()
        playByJs()
        idle(0)
        val session = _session!!
        destroyByJs()
        idle(0)
        assertNull(_player)
        assertNull(_session)
        assertFalse(session.isActive)
        assertNull(notification())
        assertNull(service)
        assertNull(_service)

        playByJs()
        seekByJs(5)
        idle(1000)
        assertEquals(0.0, getCurrentTimeByJs())
        assertNull(service)
        assertEquals(0, ended)
    }
}
