/*
 * Stand-in for the phone vendor's IOplusScreenMode binder interface, which is not here. Written
 * from how core/VendorStub.kt and core/RateLock.kt use it: a nested Stub with the TRANSACTION_
 * codes and asInterface, whose proxy sends requestGameRefreshRate in the parcel RateLock writes.
 */
package com.oplus.screenmode

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel

interface IOplusScreenMode : IInterface {

    fun requestGameRefreshRate(packageName: String, rateId: Int): Int

    class Stub {
        companion object {
            const val DESCRIPTOR = "com.oplus.screenmode.IOplusScreenMode"
            const val TRANSACTION_requestGameRefreshRate = 12
            const val TRANSACTION_requestRefreshRateWithToken = 13

            @JvmStatic
            fun asInterface(binder: IBinder): IOplusScreenMode = Proxy(binder)
        }
    }

    class Proxy(private val remote: IBinder) : IOplusScreenMode {

        override fun asBinder(): IBinder = remote

        override fun requestGameRefreshRate(packageName: String, rateId: Int): Int {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(Stub.DESCRIPTOR)
                data.writeString(packageName)
                data.writeInt(rateId)
                remote.transact(Stub.TRANSACTION_requestGameRefreshRate, data, reply, 0)
                reply.readException()
                return reply.readInt()
            } finally {
                data.recycle()
                reply.recycle()
            }
        }
    }
}
