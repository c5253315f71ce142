/*
 * Stand-in for the phone's host side under Robolectric, which does what Android does around the
 * app and no more: registers the stand-in "oplusscreenmode" and "oiface" services with
 * Robolectric's ServiceManager or leaves them out, installs packages, lets the app's worker
 * threads and main looper finish, and creates or destroys the services that the app starts or
 * stops.
 */
package phone

import android.animation.ValueAnimator
import android.app.Service
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import com.oplus.screenmode.ScreenModeService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ExecutorService

class StandInPhone {

    private val app = RuntimeEnvironment.getApplication()
    private val running = ArrayList<ServiceController<out Service>>()

    // Animations off, as in the phone's developer options: the screen's endless glow would
    // otherwise keep the paused main looper busy forever.
    init {
        ValueAnimator.setDurationScale(0f)
    }

    fun register(screenMode: ScreenModeService = ScreenModeService()): ScreenModeService {
        add("oplusscreenmode", screenMode)
        add("oiface", Binder())
        return screenMode
    }

    fun leaveOut() {
        ShadowServiceManager.setServiceAvailability("oplusscreenmode", false)
        ShadowServiceManager.setServiceAvailability("oiface", false)
    }

    // Robolectric serves a registered name through a Binder of its own; ours takes its place.
    private fun add(name: String, binder: Binder) {
        ShadowServiceManager.addBinderService(name, IInterface::class.java, IInterface { binder })
        val services = ReflectionHelpers.getStaticField<Map<String, Any>>(ShadowServiceManager::class.java, "binderServices")
        ReflectionHelpers.setField(services[name], "cachedBinder", binder)
        ShadowServiceManager.setServiceAvailability(name, true)
    }

    fun install(vararg packages: String) {
        for (pkg in packages) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
    }

    /** Waits for the app's [worker] and the main looper, then runs the services it asked for. */
    fun settle(worker: ExecutorService) {
        repeat(3) {
            worker.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val host = shadowOf(app)
        while (true) {
            val intent = host.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            if (running.none { it.get().javaClass == cls }) {
                running += Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            }
        }
        while (true) {
            val intent = host.nextStoppedService ?: break
            running.filter { it.get().javaClass.name == intent.component!!.className }
                .forEach { it.destroy(); running.remove(it) }
        }
    }
}
