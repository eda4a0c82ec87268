package dev.privonix.app

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start command (see README): runs MainActivity under Robolectric and keeps it serving
 * until it finishes, which POST /api/quit from this machine asks for.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        ShadowLog.stream = System.out
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        println("PrivoNix files dir: ${activity.filesDir}")
        while (!activity.isFinishing) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        controller.pause().stop().destroy()
    }
}
