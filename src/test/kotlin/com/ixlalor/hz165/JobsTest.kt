package com.ixlalor.hz165

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import android.widget.TextView
import com.ixlalor.hz165.core.Oiface
import com.ixlalor.hz165.core.RateLock
import com.ixlalor.hz165.core.RefreshRateManager
import com.ixlalor.hz165.service.WatchdogService
import com.ixlalor.hz165.tile.RefreshRateTile
import com.ixlalor.hz165.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.util.ReflectionHelpers
import phone.StandInPhone
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class JobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val phone = StandInPhone()
    /**
     * JUnit builds a new instance for each test, so each test registers a fresh service with empty
     * votes and holds.
     */
    private val service = phone.register()
    private val others = listOf("com.game.one", "com.chat.two")

    init {
        // "android" is installed so the tap test can show that it is skipped; only the two others
        // and the app itself expect votes.
        phone.install(*others.toTypedArray(), "android")
        Settings.Secure.putInt(app.contentResolver, "oplus_customize_screen_refresh_rate", 7)
    }

    private fun open(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }

    /**
     * The executor is read from a private field named worker, so renaming that field in
     * MainActivity or RefreshRateTile breaks these tests.
     */
    private fun settle(target: Any) = phone.settle(ReflectionHelpers.getField(target, "worker"))

    private fun text(activity: MainActivity, view: String) =
        ReflectionHelpers.getField<TextView>(activity, view).text.toString()

    private fun tap(activity: MainActivity) {
        ReflectionHelpers.getField<View>(activity, "breathBtn").performClick()
        settle(activity)
        // One second of looper time lets the once-a-second repaint show the new state before any
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun mode() = RefreshRateManager.getSystemRefreshMode(app)

    @Test
    fun mainScreenOpensWithDeviceBlockAndRepaintsEverySecond() {
        val activity = open()
        assertEquals("○ 全局 165Hz 未激活", text(activity, "statusLabel"))
        val info = text(activity, "infoText")
        // Code 12 is ScreenModeService's default vote code, and online follows from register
        // adding an oiface binder.
        assertTrue(info, info.contains("VOTE     code=12\nOIFACE   online\nFLOOR    ${RateLock.FLOOR_165_HZ}Hz"))

        RefreshRateManager.setEnabled(app, true)
        // The label is checked only after a one-second tick, the repaint interval, not straight
        // after setEnabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("⚡ 全局 165Hz 已激活", text(activity, "statusLabel"))
    }

    @Test
    fun tapOnVotesEveryPackageButAndroidAndStartsTheWatchdog() {
        val activity = open()
        tap(activity)

        // The expected targets are the two installed packages plus the app's own package;
        // "android" must get no vote.
        val targets = others + app.packageName
        assertEquals(targets.associateWith { RateLock.RATE_165 }, service.votes)
        assertEquals(targets.toSet(), RefreshRateManager.getArmedPackages(app))
        assertTrue(RefreshRateManager.isEnabled(app))
        assertEquals(RefreshRateManager.MODE_STANDARD, mode())
        // running is true here only because settle created the service that the tap started.
        assertTrue(WatchdogService.running)
        assertTrue(text(activity, "logText").endsWith("已启用全局165Hz → 3 个应用 · 已切为标准模式"))
        assertTrue(text(activity, "statusDetail").startsWith("应用: 3个 · 看门狗: ● · 显示模式: 标准"))
    }

    @Test
    fun tapOffReleasesEveryVoteAndRestoresTheSavedMode() {
        val activity = open()
        tap(activity)
        tap(activity)

        assertEquals(emptyMap<String, Int>(), service.votes)
        // Empty holds show that settle destroyed the stopped watchdog and its onDestroy released
        // the display hold.
        assertEquals(emptyMap<Any, Int>(), service.holds)
        assertFalse(RefreshRateManager.isEnabled(app))
        assertFalse(WatchdogService.running)
        assertEquals(RefreshRateManager.MODE_HIGH, mode())
        assertTrue(text(activity, "logText").endsWith("已关闭全局165Hz · 已恢复高刷模式"))
        assertEquals("当前: 默认高刷新 · 点击上方按钮启用", text(activity, "statusDetail"))
    }

    @Test
    fun tileShowsStateAndTogglesBothWays() {
        val tile = Robolectric.setupService(RefreshRateTile::class.java)
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("默认120Hz", tile.qsTile.subtitle)

        tile.onClick()
        // settle reads the tile's own worker field, not the activity's.
        settle(tile)
        assertEquals("已激活 3 个应用", tile.qsTile.subtitle)
        assertEquals(3, service.votes.size)
        assertTrue(WatchdogService.running)
        // A second onStartListening checks that the active state is read back, not only set by the
        // click.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("已激活 3 个应用", tile.qsTile.subtitle)

        tile.onClick()
        settle(tile)
        assertEquals("已恢复120Hz", tile.qsTile.subtitle)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertTrue(service.votes.isEmpty())
        assertEquals(RefreshRateManager.MODE_HIGH, mode())
    }

    @Test
    fun watchdogRevotesTheArmedPackagesAndHoldsTheDisplayRate() {
        // The armed set is stored before create, because every revote reads it afresh.
        RefreshRateManager.setArmedPackages(app, others.toSet())
        val watchdog = Robolectric.buildService(WatchdogService::class.java).create()
        assertTrue(WatchdogService.running)
        // onCreate holds RATE_165 under the service's own token, which is the only hold present.
        assertEquals(listOf(RateLock.RATE_165), service.holds.values.toList())

        // Five seconds is one INTERVAL_MS, when the first revote runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(others.associateWith { RateLock.RATE_165 }, service.votes)
        // Clearing makes the next check see a new revote rather than the first one's leftovers.
        service.votes.clear()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(others.associateWith { RateLock.RATE_165 }, service.votes)

        watchdog.destroy()
        assertFalse(WatchdogService.running)
        assertTrue(service.holds.isEmpty())
        service.votes.clear()
        // A full interval with no votes shows that onDestroy removed the pending revote.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(service.votes.isEmpty())
    }

    @Test
    fun oifaceIsReachableOnlyWhileItsServiceAnswers() {
        assertTrue(Oiface.isReachable())
        phone.leaveOut()
        assertFalse(Oiface.isReachable())
        assertTrue(open().let { text(it, "infoText") }.contains("OIFACE   offline"))
    }

    /** Android refuses service starts and stops from an app in the background. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    class BackgroundContextImpl : ShadowContextImpl() {
        /**
         * Every start or stop through a context throws, so each tap and tile click takes its
         * failure path.
         */
        @Implementation
        override fun startService(service: Intent): ComponentName = throw IllegalStateException("background")

        @Implementation
        override fun stopService(name: Intent): Boolean = throw IllegalStateException("background")
    }

    @Test
    @Config(shadows = [BackgroundContextImpl::class])
    fun failuresAreShownOnTheScreenAndTheTile() {
        val activity = open()
        tap(activity)
        tap(activity)
        // Each of the two taps must log exactly one failure line ending in the exception's
        // message.
        assertEquals(2, text(activity, "logText").lines().count { it.endsWith("] 操作失败: background") })

        val tile = Robolectric.setupService(RefreshRateTile::class.java)
        tile.onClick()
        settle(tile)
        // A failed click leaves the tile inactive and reports the failure in the subtitle.
        assertEquals("激活失败", tile.qsTile.subtitle)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        settle(tile)
        assertEquals("关闭失败", tile.qsTile.subtitle)
    }
}
