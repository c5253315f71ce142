/*
 * Keeps the 165 Hz votes in force while global mode is on. onCreate holds the display rate with
 * this service's own token and starts a loop on the main looper that votes the stored armed
 * packages at RATE_165 again every few seconds through RateLock.armEach; onDestroy stops the loop
 * and releases the hold. running tells the screens whether the service is alive.
 */
package com.ixlalor.hz165.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.ixlalor.hz165.core.RateLock
import com.ixlalor.hz165.core.RefreshRateManager

class WatchdogService : Service() {

    companion object {
        private const val INTERVAL_MS = 5000L

        @Volatile var running: Boolean = false
            private set

        fun start(context: Context) {
            context.startService(Intent(context, WatchdogService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WatchdogService::class.java))
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val token: IBinder = Binder()

    private val revote: Runnable = object : Runnable {
        override fun run() {
            val armed = RefreshRateManager.getArmedPackages(this@WatchdogService)
            RateLock.armEach(armed.associateWith { RateLock.RATE_165 })
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        RateLock.bind(packageName)
        RateLock.holdDisplayRate(RateLock.RATE_165, token)
        handler.postDelayed(revote, INTERVAL_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(revote)
        RateLock.releaseDisplayRate(token)
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
