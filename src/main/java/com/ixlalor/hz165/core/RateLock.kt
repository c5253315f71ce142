/*
 * Sends refresh-rate votes to the "oplusscreenmode" system service through raw binder
 * transactions, finding the service by reflection on the hidden ServiceManager. bind settles once
 * how votes are sent: it uses codes from VendorStub if it gets them, else a proxy call through
 * VendorStub.callPackageRate, else probing candidate transaction codes. It stores the result in
 * shared volatile state (voteCode, viaProxy, bound) that arm reads on every call. release is arm
 * at RATE_NONE. holdDisplayRate and releaseDisplayRate send token-bound votes on a separate code,
 * and armEach votes for a map of packages with the focused one last.
 */
package com.ixlalor.hz165.core

import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import java.lang.reflect.Method

object RateLock {

    private const val TAG = "G165"

    const val RATE_90 = 1
    const val RATE_60 = 2
    const val RATE_120 = 3
    const val RATE_144 = 4
    const val RATE_165 = 7
    const val RATE_185 = 8

    const val RATE_NONE = 0

    /**
     * Maps a rate id to its rate in Hz; for example hz(RATE_165) is 165, while RATE_NONE and any
     * other unlisted id give 0.
     */
    fun hz(rateId: Int): Int = when (rateId) {
        RATE_90 -> 90
        RATE_60 -> 60
        RATE_120 -> 120
        RATE_144 -> 144
        RATE_165 -> 165
        RATE_185 -> 185
        else -> 0
    }

    /**
     * Only bind changes this, replacing the default TX_REQUEST_GAME_REFRESH_RATE with the
     * VendorStub code or a probed code.
     */
    @Volatile var voteCode: Int = TX_REQUEST_GAME_REFRESH_RATE
        private set
    /**
     * When this is null, the display-vote methods use voteCode + 1 instead.
     */
    @Volatile private var displayVoteCode: Int? = null

    /**
     * Build-gated FPS floor: 33 on SDK 37 and later, 55 below.
     */
    val FLOOR_165_HZ: Int = if (Build.VERSION.SDK_INT >= 37) 33 else 55

    private const val SERVICE = "oplusscreenmode"
    private const val IFACE = "com.oplus.screenmode.IOplusScreenMode"

    private const val REQUEST_GAME_REFRESH_RATE = "requestGameRefreshRate"
    private const val REQUEST_REFRESH_RATE_WITH_TOKEN = "requestRefreshRateWithToken"

    // Transaction codes for requestGameRefreshRate and requestRefreshRateWithToken.
    private const val TX_REQUEST_GAME_REFRESH_RATE = 12
    private const val TX_REQUEST_REFRESH_RATE_WITH_TOKEN = 13

    /**
     * bind stores the package here on every call, so a later arm can bind lazily with the same
     * package name.
     */
    @Volatile private var selfPkg: String? = null
    @Volatile private var bound: Boolean = false
    @Volatile private var viaProxy: Boolean = false
    /**
     * Allows arm only one fallback attempt through the proxy for the life of the process.
     */
    @Volatile private var proxyTried: Boolean = false

    /**
     * Every call looks the service up again. Any failure, such as a missing class, yields null,
     * which callers treat as the service being absent.
     */
    private fun service(): IBinder? {
        return try {
            val sm = Class.forName("android.os.ServiceManager")
            val getService: Method = sm.getMethod("getService", String::class.java)
            getService.invoke(null, SERVICE) as? IBinder
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Returns fallback if the service is absent or if any step throws, including a remote
     * exception raised by readException. Both parcels are recycled in every case.
     */
    private inline fun <T> transact(
        code: Int,
        write: (Parcel) -> Unit,
        read: (Parcel) -> T,
        fallback: T
    ): T {
        val binder = service() ?: return fallback
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(IFACE)
            write(data)
            binder.transact(code, data, reply, 0)
            reply.readException()
            read(reply)
        } catch (t: Throwable) {
            Log.w(TAG, "transact $code failed: ${t.message}")
            fallback
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Sends the package name with rate 0. A reply int of exactly 1 is taken to mean that code is
     * the vote transaction.
     */
    private fun probeVote(code: Int, packageName: String): Boolean = transact(
        code,
        write = { it.writeString(packageName); it.writeInt(0) },
        read = { it.readInt() == 1 },
        fallback = false
    )

    /**
     * Checks bound without the lock for the common case, then again inside synchronized so
     * concurrent callers do not bind twice.
     */
    fun bind(self: String) {
        selfPkg = self
        if (bound) return
        synchronized(this) {
            if (bound) return
            // The display vote code is kept whenever VendorStub supplies it, even if the game vote
            // code below is not found.
            VendorStub.transactionCode(IFACE, REQUEST_REFRESH_RATE_WITH_TOKEN)
                ?.let { displayVoteCode = it }

            VendorStub.transactionCode(IFACE, REQUEST_GAME_REFRESH_RATE)?.let {
                voteCode = it
                bound = true
                Log.i(TAG, "Stub binding: vote=$it (STUB)")
                return
            }

            // Probe votes go out under a derived name; for example, with self "a.b" the package
            // sent is "a.b.probe".
            val probe = "$self.probe"
            // Marking bound even without the service stops later arm calls from binding again.
            if (service() == null) {
                Log.w(TAG, "oplusscreenmode service absent")
                bound = true
                return
            }
            // Prefer the proxy; otherwise probe the candidate vote codes.
            if (proxyVote(probe, RATE_NONE) == null) {
                var found: Int? = null
                for (code in listOf(TX_REQUEST_GAME_REFRESH_RATE, 11)) {
                    if (probeVote(code, probe)) { found = code; break }
                }
                found?.let { voteCode = it }
                bound = true
                Log.i(TAG, "Binding: vote=$voteCode (${if (found != null) "PROBED" else "ASSUMED"})")
            } else {
                viaProxy = true
                bound = true
                Log.i(TAG, "Binding via PROXY")
            }
        }
    }

    /**
     * Returns null when the service is absent; otherwise it returns whatever
     * VendorStub.callPackageRate gives.
     */
    private fun proxyVote(packageName: String, rateId: Int): Boolean? {
        val binder = service() ?: return null
        return VendorStub.callPackageRate(IFACE, binder, REQUEST_GAME_REFRESH_RATE, packageName, rateId)
    }

    /**
     * On the direct path, arm writes the package and rateId to voteCode and succeeds only when the
     * reply int is exactly 1. On the proxy path, a null answer counts as false.
     */
    fun arm(packageName: String, rateId: Int = RATE_165): Boolean {
        if (!bound) selfPkg?.let { bind(it) }
        if (viaProxy) return proxyVote(packageName, rateId) ?: false

        var effective = false
        val binder = service()
        if (binder != null) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(IFACE)
                data.writeString(packageName)
                data.writeInt(rateId)
                binder.transact(voteCode, data, reply, 0)
                reply.readException()
                effective = reply.readInt() == 1
            } catch (t: Throwable) {
                Log.w(TAG, "transact $voteCode failed: ${t.message}")
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
        // If the direct vote failed, try the proxy once and keep using it if it answers.
        if (!effective && !proxyTried) {
            proxyTried = true
            val proxied = proxyVote(packageName, rateId)
            if (proxied != null) {
                viaProxy = true
                return proxied
            }
        }
        return effective
    }

    /**
     * Goes through arm, so a failed release can also switch later votes to the proxy.
     */
    fun release(packageName: String): Boolean = arm(packageName, RATE_NONE)

    /**
     * Token-bound display vote at [rateId].
     */
    fun holdDisplayRate(rateId: Int, token: IBinder): Boolean {
        // Example: with displayVoteCode null and voteCode 12, the transaction uses code 13.
        val code = displayVoteCode ?: voteCode + 1
        var ok = false
        val binder = service()
        if (binder != null) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(IFACE)
                // Writes 1, rateId and the token. releaseDisplayRate writes 0, 0 and the same
                // token. Both treat any nonzero reply as success and neither binds nor uses the
                // proxy.
                data.writeInt(1)
                data.writeInt(rateId)
                data.writeStrongBinder(token)
                binder.transact(code, data, reply, 0)
                reply.readException()
                ok = reply.readInt() != 0
            } catch (t: Throwable) {
                Log.w(TAG, "transact $code failed: ${t.message}")
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
        return ok
    }

    fun releaseDisplayRate(token: IBinder): Boolean {
        val code = displayVoteCode ?: voteCode + 1
        var ok = false
        val binder = service()
        if (binder != null) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(IFACE)
                data.writeInt(0)
                data.writeInt(0)
                data.writeStrongBinder(token)
                binder.transact(code, data, reply, 0)
                reply.readException()
                ok = reply.readInt() != 0
            } catch (t: Throwable) {
                Log.w(TAG, "transact $code failed: ${t.message}")
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
        return ok
    }

    /**
     * @return packages that accepted the vote. [focusPkg] is armed last.
     */
    fun armEach(armed: Map<String, Int>, focusPkg: String? = null): List<String> {
        // The focused package is skipped in the loop and armed afterwards, but only if it is a key
        // of armed. The list keeps the order in which the votes were accepted.
        val held = ArrayList<String>(armed.size)
        for ((pkg, rate) in armed) {
            if (pkg == focusPkg) continue
            if (arm(pkg, rate)) held += pkg
        }
        focusPkg?.let { foreground ->
            armed[foreground]?.let { if (arm(foreground, it)) held += foreground }
        }
        return held
    }
}
