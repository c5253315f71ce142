/*
 * Quick-settings tile that toggles the 165 Hz setting, choosing enable or disable from the flag
 * stored by RefreshRateManager. Each toggle first shows its target state and a busy subtitle on
 * the calling thread, then does the work on a single-thread executor, so queued taps run one after
 * another. Enable switches the display mode, stores the flag, arms apps and starts
 * WatchdogService; disable clears apps, stores the flag, stops the service and restores the mode.
 * The tile text is rebuilt from stored state whenever the tile starts listening.
 */
package com.ixlalor.hz165.tile

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import com.ixlalor.hz165.core.RateLock
import com.ixlalor.hz165.core.RefreshRateManager
import com.ixlalor.hz165.service.WatchdogService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Quick-settings tile: one tap = global 165 Hz on / off. Real work happens on a
 * worker thread.
 */
class RefreshRateTile : TileService() {

    companion object { private const val TAG = "G165" }

    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onStartListening() {
        super.onStartListening()
        updateTile()
    }

    override fun onDestroy() { super.onDestroy(); worker.shutdown() }

    override fun onClick() {
        super.onClick()
        // The choice follows the persisted flag, not the state the tile currently shows.
        if (RefreshRateManager.isEnabled(this)) disable() else enable()
    }

    private fun enable() {
        setTileBusy(Tile.STATE_ACTIVE, "启用中...")
        worker.execute {
            try {
                RateLock.bind(packageName)
                // A false result only appends a manual-switch hint to the subtitle; enabling
                // continues either way.
                val modeOk = RefreshRateManager.saveAndSwitchToStandard(this)
                RefreshRateManager.setEnabled(this, true)
                val armed = RefreshRateManager.armAll(this)
                WatchdogService.start(this)
                val modeHint = if (modeOk) "" else " · 请手动切换为标准模式"
                setTileSubtitle("已激活 $armed 个应用$modeHint")
                Log.i(TAG, "Enabled global 165Hz, armed $armed apps, modeSwitch=$modeOk")
            } catch (t: Throwable) {
                Log.e(TAG, "Enable failed", t)
                // Reverts the active state that setTileBusy showed; steps that already ran before
                // the exception are not undone here.
                qsTile?.state = Tile.STATE_INACTIVE
                setTileSubtitle("激活失败")
            }
        }
    }

    private fun disable() {
        setTileBusy(Tile.STATE_INACTIVE, "关闭中...")
        worker.execute {
            try {
                RateLock.bind(packageName)
                RefreshRateManager.clearAll(this)
                RefreshRateManager.setEnabled(this, false)
                WatchdogService.stop(this)
                // Runs after the flag is cleared and the watchdog stopped; as in enable, a false
                // result only changes the subtitle wording.
                val modeOk = RefreshRateManager.restorePreviousMode(this)
                val modeHint = if (modeOk) "已恢复120Hz" else "已恢复120Hz · 请手动切换高刷模式"
                setTileSubtitle(modeHint)
                Log.i(TAG, "Disabled global 165Hz, modeRestore=$modeOk")
            } catch (t: Throwable) {
                Log.e(TAG, "Disable failed", t)
                // Unlike the enable failure path, the state stays as setTileBusy left it, which is
                // already inactive.
                setTileSubtitle("关闭失败")
            }
        }
    }

    private fun updateTile() {
        val tile = qsTile ?: return
        val on = RefreshRateManager.isEnabled(this)
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = "165Hz"
        tile.subtitle = if (on) {
            val n = RefreshRateManager.getArmedPackages(this).size
            // Zero armed packages while enabled shows the generic global label instead of a count.
            if (n > 0) "已激活 $n 个应用" else "全局165Hz"
        } else "默认120Hz"
        tile.updateTile()
    }

    // Shows the target state with a transient text while the worker runs.
    private fun setTileBusy(state: Int, text: String) {
        val tile = qsTile ?: return
        tile.state = state
        tile.label = "165Hz"
        tile.subtitle = text
        tile.updateTile()
    }

    private fun setTileSubtitle(text: String) {
        // Runs on the worker thread; qsTile is read twice and each call is skipped when that read
        // is null.
        qsTile?.subtitle = text
        qsTile?.updateTile()
    }
}
