/*
 * Resolves a Binder interface's nested Stub class by name through reflection and uses it three
 * ways: reading one TRANSACTION_ constant, listing all of them as name=code text, and calling a
 * (String, int) method on the proxy that asInterface returns. Every public method loads the Stub
 * first, so a class that cannot be loaded yields null or an empty string, and field or call
 * failures are caught and logged instead of thrown.
 */
package com.ixlalor.hz165.core

import android.os.IBinder
import android.util.Log

/**
 * Reflective bridge to Binder stubs. The interface names, the
 * `TRANSACTION_<Method>` fields and the proxy are all resolved at runtime, so a
 * missing class or field degrades to a logged null/empty result instead of an
 * exception.
 */
object VendorStub {

    private const val TAG = "G165"
    private const val PREFIX = "TRANSACTION_"
    /**
     * One flag covers every interface name, so only the first failed Stub load is logged and later
     * failures return null silently.
     */
    @Volatile private var classReported = false

    /** Loads `<iface>$Stub`, or null (logged once) if it can't be loaded. */
    private fun stub(iface: String): Class<*>? = try {
        Class.forName("$iface\$Stub")
    } catch (t: Throwable) {
        if (!classReported) {
            classReported = true
            Log.w(TAG, "$iface\$Stub not loadable: ${t.javaClass.simpleName}: ${t.message}")
        }
        null
    }

    /** Reads the live transaction code for a method from the stub's TRANSACTION_* fields. */
    fun transactionCode(iface: String, method: String): Int? {
        val s = stub(iface) ?: return null
        return try {
            // The constant is static, so getInt takes null as its receiver; isAccessible lets a
            // non-public field be read.
            s.getDeclaredField(PREFIX + method).apply { isAccessible = true }.getInt(null)
        } catch (t: Throwable) {
            Log.w(TAG, "$PREFIX$method not readable: ${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    /**
     * Calls a 2-arg (String pkg, int arg) method via the proxy's reflective
     * method. Returns null if the method/proxy can't be resolved or the call fails.
     */
    fun callPackageRate(
        iface: String,
        binder: IBinder,
        method: String,
        packageName: String,
        rateId: Int
    ): Boolean? {
        val p = proxy(iface, binder) ?: return null
        // Takes the first public method with this name and a (String, int) or (String, Integer)
        // signature; any other overload is ignored and yields null.
        val m = p.javaClass.methods.firstOrNull { im ->
            im.name == method && im.parameterTypes.size == 2 &&
                im.parameterTypes[0] == String::class.java &&
                (im.parameterTypes[1] == Int::class.javaPrimitiveType ||
                    im.parameterTypes[1] == java.lang.Integer::class.java)
        } ?: return null
        return try {
            // A Boolean result passes through, an Int counts as true only when it is 1 (0 or 2
            // give false), a void method returns null and counts as success, and any other type
            // gives false.
            when (val r = m.invoke(p, packageName, rateId)) {
                is Boolean -> r
                is Int -> r == 1
                null -> true
                else -> false
            }
        } catch (t: Throwable) {
            Log.w(TAG, "$method via proxy failed", t)
            null
        }
    }

    /** Dumps name=code pairs sorted by code. Empty if unreadable. */
    fun transactionTable(iface: String): String {
        val s = stub(iface) ?: return ""
        return try {
            // Instance fields and ones that throw on read are dropped by runCatching rather than
            // failing the whole table; for example, fields ending in A with code 3 and B with code
            // 1 give "B=1 A=3".
            s.declaredFields
                .filter { it.name.startsWith(PREFIX) && it.type == Int::class.javaPrimitiveType }
                .mapNotNull { f -> runCatching { f.apply { isAccessible = true }.getInt(null) to f.name.removePrefix(PREFIX) }.getOrNull() }
                .sortedBy { it.first }
                .joinToString(" ") { (code, name) -> "$name=$code" }
        } catch (t: Throwable) {
            ""
        }
    }

    private fun proxy(iface: String, binder: IBinder): Any? = try {
        val cls = stub(iface) ?: return null
        // asInterface is static, so it is invoked with a null receiver; its result is the proxy
        // whose methods callPackageRate searches.
        cls.getMethod("asInterface", IBinder::class.java).invoke(null, binder)
    } catch (t: Throwable) {
        Log.w(TAG, "$iface\$Stub.asInterface not reachable", t)
        null
    }
}
