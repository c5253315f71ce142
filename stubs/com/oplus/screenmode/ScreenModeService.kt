/*
 * Stand-in for the phone's "oplusscreenmode" system service, which is not here: a Binder that
 * reads the parcels RateLock and the Stub's proxy write, keeps the refresh-rate votes per package
 * (rate 0 removes one) and the token-bound display holds, and answers 1. Codes it does not know
 * are refused. The codes default to the Stub's; a phone whose service uses others passes them.
 */
package com.oplus.screenmode

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.ConcurrentHashMap

class ScreenModeService(
    private val voteCode: Int = IOplusScreenMode.Stub.TRANSACTION_requestGameRefreshRate,
    private val holdCode: Int = IOplusScreenMode.Stub.TRANSACTION_requestRefreshRateWithToken
) : Binder() {

    val votes: MutableMap<String, Int> = ConcurrentHashMap()
    val holds: MutableMap<IBinder, Int> = ConcurrentHashMap()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        when (code) {
            voteCode -> {
                data.enforceInterface(IOplusScreenMode.Stub.DESCRIPTOR)
                val pkg = data.readString()!!
                val rate = data.readInt()
                if (rate == 0) votes.remove(pkg) else votes[pkg] = rate
            }
            holdCode -> {
                data.enforceInterface(IOplusScreenMode.Stub.DESCRIPTOR)
                val on = data.readInt()
                val rate = data.readInt()
                val token = data.readStrongBinder()!!
                if (on != 0) holds[token] = rate else holds.remove(token)
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        reply?.writeNoException()
        reply?.writeInt(1)
        return true
    }
}
