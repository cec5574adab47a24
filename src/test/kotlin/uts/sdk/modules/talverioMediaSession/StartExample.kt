package uts.sdk.modules.talverioMediaSession

import io.dcloud.uts.UTSCallback
import org.junit.Test

/**
 * The README's start: does the host's part (context, the audio's length, JS callbacks) through
 * ModuleHost, then drives the module through its ByJs entry points and prints what comes back.
 * Run as `mvn -B -q test -Dtest=StartExample -Dsource=URL -Dlength=MS -Dtitle=T -Dartist=A`.
 */
class StartExample : ModuleHost() {
    private fun js(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            println("callback $name ${args.toList()}")
            return null
        }
    }

    private fun report(step: String) {
        val n = notification()
        val state = sessionCalls["setPlaybackState"]
        println("$step: time=${getCurrentTimeByJs()} s duration=${getDurationByJs()} s paused=${isPausedByJs()} ended=${isEndedByJs()} lastError='${getLastErrorByJs()}'")
        println("  notification: " + (if (n == null) "none" else "title='${n.extras.getCharSequence("android.title")}' text='${n.extras.getCharSequence("android.text")}' actions=${n.actions?.map { it.title }}"))
        println("  session: $state")
    }

    @Test fun start() {
        val source = System.getProperty("source", SOURCE)
        val length = System.getProperty("length", "8000").toInt()
        host(source, length)
        onEndedByJs(js("ended"))
        onErrorByJs(js("error"))
        println("init -> ${initByJs()}")
        setSourceByJs(source)
        setMetaByJs(System.getProperty("title", ""), System.getProperty("artist", ""), "")
        idle(TICK_INTERVAL_MS)
        report("setSource $source")
        playByJs()
        idle(2000)
        report("play, 2 s later")
        seekByJs(length / 2000.0)
        report("seek to half")
        setRateByJs(1.5)
        idle(1000)
        report("setRate 1.5, 1 s later")
        pauseByJs("paused")
        idle(TICK_INTERVAL_MS)
        report("pause")
        playByJs()
        idle(length.toLong())
        report("play to the end")
        stopByJs()
        idle(TICK_INTERVAL_MS)
        report("stop")
        destroyByJs()
        idle(0)
        report("destroy")
    }
}
