/*
 * Keeps the feature's state in a private SharedPreferences file: the enabled flag, the armed and
 * registered package sets, and the saved refresh mode. It drives RateLock and the vendor
 * refresh-mode secure setting. armAll binds RateLock to this app's package, votes RATE_165 for
 * each installed package not in NEVER_ARM, and records those accepted. clearAll releases exactly
 * the recorded packages, then empties both stored sets. saveAndSwitchToStandard stashes the
 * current mode before switching to MODE_STANDARD so that restorePreviousMode can put it back.
 */
package com.ixlalor.hz165.core

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.util.Log

object RefreshRateManager {

    private const val TAG = "G165"
    private const val PREFS_NAME = "global165hz"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_REGISTERED_GAMES = "registered_games"
    private const val KEY_ARMED_PACKAGES = "armed_packages"
    private const val KEY_PREV_REFRESH_MODE = "prev_refresh_mode"

    const val MODE_HIGH = 7
    const val MODE_STANDARD = 2

    /**
     * Packages left out of getAllTargetPackages, and therefore out of armAll.
     */
    private val NEVER_ARM = setOf(
        "android"
    )

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun getArmedPackages(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_ARMED_PACKAGES, emptySet()) ?: emptySet()

    fun setArmedPackages(context: Context, packages: Set<String>) {
        prefs(context).edit().putStringSet(KEY_ARMED_PACKAGES, packages).apply()
    }

    fun getRegisteredGames(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_REGISTERED_GAMES, emptySet()) ?: emptySet()

    fun setRegisteredGames(context: Context, packages: Set<String>) {
        prefs(context).edit().putStringSet(KEY_REGISTERED_GAMES, packages).apply()
    }

    /**
     * Falls back to MODE_HIGH when the setting is unset or cannot be read.
     */
    fun getSystemRefreshMode(context: Context): Int {
        return try {
            Settings.Secure.getInt(
                context.contentResolver,
                "oplus_customize_screen_refresh_rate",
                MODE_HIGH
            )
        } catch (_: Throwable) {
            MODE_HIGH
        }
    }

    /**
     * Tries Settings.Secure.putInt first, which throws a SecurityException without the
     * WRITE_SECURE_SETTINGS permission. It then falls back to the "settings put secure" shell
     * command, which succeeds only when the exit code is 0.
     */
    fun setSystemRefreshMode(context: Context, mode: Int): Boolean {
        return try {
            Settings.Secure.putInt(
                context.contentResolver,
                "oplus_customize_screen_refresh_rate",
                mode
            )
        } catch (t: Throwable) {
            Log.w(TAG, "Cannot set refresh mode via Settings.Secure: ${t.message}")
            try {
                val process = Runtime.getRuntime().exec(
                    arrayOf("settings", "put", "secure",
                        "oplus_customize_screen_refresh_rate", mode.toString())
                )
                try { process.waitFor() == 0 } finally { process.destroy() }
            } catch (_: Throwable) {
                false
            }
        }
    }

    /**
     * Saving only when the mode is not already standard stops a repeated call from overwriting the
     * saved mode. Example: from 7, it saves 7 and switches to 2; a second call sees 2 and keeps 7
     * saved.
     */
    fun saveAndSwitchToStandard(context: Context): Boolean {
        val current = getSystemRefreshMode(context)
        if (current != MODE_STANDARD) {
            prefs(context).edit().putInt(KEY_PREV_REFRESH_MODE, current).apply()
        }
        return setSystemRefreshMode(context, MODE_STANDARD)
    }

    fun restorePreviousMode(context: Context): Boolean {
        // If no mode was ever saved, this restores MODE_HIGH.
        val prev = prefs(context).getInt(KEY_PREV_REFRESH_MODE, MODE_HIGH)
        return setSystemRefreshMode(context, prev)
    }

    @Suppress("DEPRECATION")
    fun getAllTargetPackages(context: Context): List<String> {
        return context.packageManager
            .getInstalledApplications(0)
            .map { it.packageName }
            .filter { it !in NEVER_ARM }
    }

    /**
     * The stored set replaces any earlier record entirely, and the returned count always equals
     * its size.
     */
    fun armAll(context: Context): Int {
        RateLock.bind(context.packageName)
        val targets = getAllTargetPackages(context)
        var successCount = 0
        val armed = mutableSetOf<String>()
        for (pkg in targets) {
            if (RateLock.arm(pkg, RateLock.RATE_165)) {
                successCount++
                armed.add(pkg)
            }
        }
        setArmedPackages(context, armed)
        Log.i(TAG, "Armed $successCount of ${targets.size} packages at 165Hz")
        return successCount
    }

    /**
     * Both stored sets are cleared even when some releases fail. The return value counts only the
     * failures.
     */
    fun clearAll(context: Context): Int {
        RateLock.bind(context.packageName)
        val armed = getArmedPackages(context)
        var failCount = 0
        for (pkg in armed) {
            if (!RateLock.release(pkg)) failCount++
        }
        setArmedPackages(context, emptySet())
        setRegisteredGames(context, emptySet())
        Log.i(TAG, "Cleared ${armed.size} arms, $failCount failed")
        return failCount
    }

    /**
     * A package counts as a game if its category is CATEGORY_GAME or it has FLAG_IS_GAME set. A
     * package that cannot be found gives false.
     */
    fun isGame(context: Context, pkg: String): Boolean {
        return try {
            val info = context.packageManager.getApplicationInfo(pkg, 0)
            info.category == ApplicationInfo.CATEGORY_GAME ||
                (info.flags and ApplicationInfo.FLAG_IS_GAME) != 0
        } catch (_: Throwable) {
            false
        }
    }
}
