/*
 * Tells whether the "oiface" system service is there, finding it by reflection on the hidden
 * ServiceManager as RateLock finds its own service. Only MainActivity's device block reads it.
 */
package com.ixlalor.hz165.core

import android.os.IBinder

object Oiface {

    private const val SERVICE = "oiface"

    /**
     * True when the service is found and answers a ping; any failure, such as a missing class,
     * gives false.
     */
    fun isReachable(): Boolean = try {
        val sm = Class.forName("android.os.ServiceManager")
        val binder = sm.getMethod("getService", String::class.java).invoke(null, SERVICE) as? IBinder
        binder?.pingBinder() == true
    } catch (t: Throwable) {
        false
    }
}
