package com.ixlalor.hz165.core

import android.content.ContentResolver
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import com.oplus.screenmode.ScreenModeService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.Opcodes
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import phone.StandInPhone

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    private val app = RuntimeEnvironment.getApplication()
    private val phone = StandInPhone()

    /**
     * NO_CODES keeps the Stub class but drops its code fields; ABSENT makes loading it fail.
     */
    private enum class Stub { NO_CODES, ABSENT }

    /**
     * A fresh copy of the core classes, so RateLock starts unbound, on a phone whose
     * IOplusScreenMode.Stub lacks its TRANSACTION_ fields or is absent.
     */
    private class Phone(private val stub: Stub) : ClassLoader(CoreTest::class.java.classLoader) {
        /**
         * The dollar sign is escaped because the JVM names a nested class as the outer name, a
         * dollar sign, then the inner name.
         */
        private val stubName = "com.oplus.screenmode.IOplusScreenMode\$Stub"

        /**
         * Locking per name and checking findLoadedClass first keep a class from being defined
         * twice, which defineClass would reject with a LinkageError.
         */
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: when {
                // Core classes are defined here instead of being delegated, so their statics,
                // RateLock's INSTANCE included, are new for each Phone, and the classes they
                // reference resolve through this loader too.
                name.startsWith("com.ixlalor.hz165.core.") -> define(name, bytes(name))
                name == stubName && stub == Stub.ABSENT -> throw ClassNotFoundException(name)
                // The Stub is rebuilt from its own bytes; returning null from visitField leaves
                // every TRANSACTION_ field out of the output, while all methods pass through
                // unchanged.
                name == stubName -> {
                    val out = ClassWriter(0)
                    ClassReader(bytes(name)).accept(object : ClassVisitor(Opcodes.ASM9, out) {
                        override fun visitField(access: Int, field: String, desc: String, sig: String?, value: Any?): FieldVisitor? =
                            if (field.startsWith("TRANSACTION_")) null else super.visitField(access, field, desc, sig, value)
                    }, 0)
                    define(name, out.toByteArray())
                }
                else -> super.loadClass(name, resolve)
            }
        }

        /**
         * Bytes come from the parent's resources; the !! fails at once if a class file cannot be
         * found.
         */
        private fun bytes(name: String) = parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes()
        private fun define(name: String, b: ByteArray) = defineClass(name, b, 0, b.size)

        /**
         * Picks the first public method by name and argument count only, without comparing types,
         * and invokes it on INSTANCE, the static field where a Kotlin object keeps its single
         * instance.
         */
        fun rateLock(method: String, vararg args: Any?): Any? {
            val cls = loadClass("com.ixlalor.hz165.core.RateLock")
            return cls.methods.first { it.name == method && it.parameterCount == args.size }
                .invoke(cls.getField("INSTANCE").get(null), *args)
        }
    }

    @Test
    fun bindFindsTheVoteThroughTheProxyOrByProbingTwelveThenEleven() {
        val service = phone.register()
        val proxied = Phone(Stub.NO_CODES)
        proxied.rateLock("bind", "self")
        // With the codes gone, arm still succeeds, and the vote reaches the service through the
        // Stub's proxy.
        assertEquals(true, proxied.rateLock("arm", "com.game", RateLock.RATE_165))
        assertEquals(mapOf("com.game" to RateLock.RATE_165), service.votes)

        // Registering again under the same name replaces the first service with one that accepts
        // only vote code 11.
        val eleven = phone.register(ScreenModeService(voteCode = 11))
        val probed = Phone(Stub.ABSENT)
        // With no Stub, bind has to probe the service; 12 is refused, so it settles on 11.
        probed.rateLock("bind", "self")
        assertEquals(11, probed.rateLock("getVoteCode"))
        assertEquals(true, probed.rateLock("arm", "com.game", RateLock.RATE_165))
        assertEquals(true, probed.rateLock("release", "com.game"))
        // The release undoes the arm, so the service keeps no vote.
        assertTrue(eleven.votes.isEmpty())
    }

    @Test
    fun withoutTheServiceBindAssumesTwelveAndVotesFail() {
        // With both services unavailable, bind falls back to 12, and arm and holdDisplayRate
        // report false instead of throwing.
        phone.leaveOut()
        val absent = Phone(Stub.ABSENT)
        absent.rateLock("bind", "self")
        assertEquals(12, absent.rateLock("getVoteCode"))
        assertEquals(false, absent.rateLock("arm", "com.game", RateLock.RATE_165))
        assertEquals(false, absent.rateLock("holdDisplayRate", RateLock.RATE_165, android.os.Binder()))
    }

    @Test
    fun armEachArmsTheFocusedPackageLastAndOnlyIfListed() {
        phone.register()
        RateLock.bind(app.packageName)
        val armed = linkedMapOf("a" to RateLock.RATE_165, "b" to RateLock.RATE_120, "c" to RateLock.RATE_165)
        // The focused package "a" moves to the end while the others keep map order; "z" is not in
        // the map, so the order stays as given.
        assertEquals(listOf("b", "c", "a"), RateLock.armEach(armed, "a"))
        assertEquals(listOf("a", "b", "c"), RateLock.armEach(armed, "z"))
        assertEquals(165, RateLock.hz(RateLock.RATE_165))
        // RATE_NONE maps to 0 Hz.
        assertEquals(0, RateLock.hz(RateLock.RATE_NONE))
    }

    @Test
    fun vendorStubReadsCodesTableAndProxy() {
        val iface = "com.oplus.screenmode.IOplusScreenMode"
        val service = phone.register()
        assertEquals(12, VendorStub.transactionCode(iface, "requestGameRefreshRate"))
        assertNull(VendorStub.transactionCode(iface, "missing"))
        // The table joins name=code pairs with spaces; an interface class that cannot be found
        // gives an empty string.
        assertEquals("requestGameRefreshRate=12 requestRefreshRateWithToken=13", VendorStub.transactionTable(iface))
        assertEquals("", VendorStub.transactionTable("no.such.Iface"))
        // The package and rate 7 go out under code 12, and the service records them exactly as
        // sent; an unknown method name gives null.
        assertEquals(true, VendorStub.callPackageRate(iface, service, "requestGameRefreshRate", "p", 7))
        assertEquals(mapOf("p" to 7), service.votes)
        assertNull(VendorStub.callPackageRate(iface, service, "missing", "p", 7))
    }

    @Test
    fun modeIsSavedOnceRestoredAndFallsBackToHigh() {
        // An unset setting reads as MODE_HIGH.
        assertEquals(RefreshRateManager.MODE_HIGH, RefreshRateManager.getSystemRefreshMode(app))
        Settings.Secure.putInt(app.contentResolver, "oplus_customize_screen_refresh_rate", 5)
        assertTrue(RefreshRateManager.saveAndSwitchToStandard(app))
        // The second save must not overwrite the stored 5 with the standard mode already in force;
        // restore giving 5 proves that.
        assertTrue(RefreshRateManager.saveAndSwitchToStandard(app))
        assertEquals(RefreshRateManager.MODE_STANDARD, RefreshRateManager.getSystemRefreshMode(app))
        assertTrue(RefreshRateManager.restorePreviousMode(app))
        assertEquals(5, RefreshRateManager.getSystemRefreshMode(app))

        // Without Settings.Secure the shell fallback runs; this machine has no "settings" command.
        val denied = object : ContextWrapper(app) {
            // Every Settings.Secure access needs the content resolver, so this context forces both
            // calls onto their fallbacks.
            override fun getContentResolver(): ContentResolver = throw SecurityException("denied")
        }
        // With no resolver and no shell command, setting fails and reading falls back to
        // MODE_HIGH.
        assertFalse(RefreshRateManager.setSystemRefreshMode(denied, RefreshRateManager.MODE_STANDARD))
        assertEquals(RefreshRateManager.MODE_HIGH, RefreshRateManager.getSystemRefreshMode(denied))
    }

    @Test
    fun isGameByCategoryOrFlag() {
        // Installs through the shadow package manager with an explicit category and flags.
        fun install(pkg: String, category: Int, flags: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.category = category; this.flags = flags }
        })
        install("by.category", ApplicationInfo.CATEGORY_GAME, 0)
        // FLAG_IS_GAME is deprecated, hence the suppression on this call.
        @Suppress("DEPRECATION")
        install("by.flag", ApplicationInfo.CATEGORY_UNDEFINED, ApplicationInfo.FLAG_IS_GAME)
        install("not.game", ApplicationInfo.CATEGORY_PRODUCTIVITY, 0)
        assertTrue(RefreshRateManager.isGame(app, "by.category"))
        assertTrue(RefreshRateManager.isGame(app, "by.flag"))
        assertFalse(RefreshRateManager.isGame(app, "not.game"))
        // An uninstalled package counts as not a game.
        assertFalse(RefreshRateManager.isGame(app, "missing"))
    }

    @Test
    fun clearAllCountsFailedReleasesAndEmptiesBothSets() {
        // With the service left out every release fails, so the count of 2 covers both armed
        // packages.
        phone.leaveOut()
        RefreshRateManager.setArmedPackages(app, setOf("a", "b"))
        RefreshRateManager.setRegisteredGames(app, setOf("a"))
        assertEquals(2, RefreshRateManager.clearAll(app))
        // Both stored sets are cleared even though nothing was released.
        assertTrue(RefreshRateManager.getArmedPackages(app).isEmpty())
        assertTrue(RefreshRateManager.getRegisteredGames(app).isEmpty())
    }
}
