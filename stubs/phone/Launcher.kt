/*
 * The start: runs the app on the stand-in phone under Robolectric, doing the host's part and no
 * more. Options are system properties: packages (comma-separated, installed), mode (the starting
 * display mode), taps (taps on the 165 button, default 1), tile (clicks on the quick-settings
 * tile, default 0), services=false (leaves the stand-in services out). After every step it prints
 * the screen's texts, the display mode, the watchdog and what the stand-in service holds.
 */
package phone

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.ixlalor.hz165.core.RefreshRateManager
import com.ixlalor.hz165.service.WatchdogService
import com.ixlalor.hz165.tile.RefreshRateTile
import com.ixlalor.hz165.ui.MainActivity
import com.oplus.screenmode.ScreenModeService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class Launcher {

    private val app = RuntimeEnvironment.getApplication()
    private val phone = StandInPhone()
    private var service: ScreenModeService? = null

    @Test
    fun start() {
        if (System.getProperty("services") == "false") phone.leaveOut() else service = phone.register()
        phone.install(*System.getProperty("packages", "").split(',').filter { it.isNotBlank() }.toTypedArray())
        System.getProperty("mode")?.let {
            Settings.Secure.putInt(app.contentResolver, "oplus_customize_screen_refresh_rate", it.toInt())
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        phone.settle(ReflectionHelpers.getField(activity, "worker"))
        show("main screen opened", activity)
        repeat(Integer.getInteger("taps", 1)) { n ->
            ReflectionHelpers.getField<View>(activity, "breathBtn").performClick()
            phone.settle(ReflectionHelpers.getField(activity, "worker"))
            show("165 button tap ${n + 1}", activity)
        }
        repeat(Integer.getInteger("tile", 0)) { n ->
            val tile = Robolectric.setupService(RefreshRateTile::class.java)
            tile.onStartListening()
            println("== tile before click ${n + 1}: ${tile.qsTile.label} | ${tile.qsTile.subtitle}")
            tile.onClick()
            phone.settle(ReflectionHelpers.getField<ExecutorService>(tile, "worker"))
            println("== tile after click ${n + 1}: ${tile.qsTile.label} | ${tile.qsTile.subtitle}")
            state()
        }
    }

    private fun show(step: String, activity: MainActivity) {
        // The screen repaints every second; one second passes before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        fun text(name: String) = ReflectionHelpers.getField<TextView>(activity, name).text
        println("== $step")
        println("button:  ${text("btnLabel")} ${text("btnSub")}")
        println("status:  ${text("statusLabel")}")
        println("detail:  ${text("statusDetail")}")
        println("device:\n${text("infoText")}")
        println("log:\n${text("logText")}")
        state()
    }

    private fun state() {
        println("display mode: ${RefreshRateManager.getSystemRefreshMode(app)} · watchdog running: ${WatchdogService.running}")
        println("service votes: ${service?.votes?.toSortedMap() ?: "(left out)"} · display holds: ${service?.holds?.values ?: "(left out)"}")
        println()
    }
}
