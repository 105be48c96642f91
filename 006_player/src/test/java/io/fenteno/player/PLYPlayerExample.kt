// The host's part, run by hand under Robolectric and left out of the default test run: the README
// gives the command, with -Durl=…, -DcontentMode=…, -Dmuted=true|false, -Drepeat=true|false.
package io.fenteno.player

import android.view.ViewGroup
import androidx.media3.ui.AspectRatioFrameLayout
import io.fenteno.views.presentation.interfaces.PLYPlayerInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PLYPlayerExample {
    @Test
    fun run() {
        val host = createView() as PLYPlayerInterface
        // The view is never cast to a player view; the resize mode is read from its first child,
        // and the cast throws if that child is not an AspectRatioFrameLayout.
        val contentFrame = (host as ViewGroup).getChildAt(0) as AspectRatioFrameLayout
        // show prints only the resize mode, since no player is reachable from here.
        fun show(call: String) = println("$call: content frame resize mode ${contentFrame.resizeMode}")
        host.setup(System.getProperty("url"), System.getProperty("contentMode"), java.lang.Boolean.getBoolean("muted"), java.lang.Boolean.getBoolean("repeat"))
        show("setup")
        // There is no player to poll, so the wait is one second of wall-clock time. With at least
        // 5 ms of sleep per round, that takes about 200 rounds, well inside idleUntil's 500.
        val prepared = System.currentTimeMillis() + 1000
        idleUntil { System.currentTimeMillis() > prepared }
        host.play()
        show("play")
        host.pause()
        show("pause")
        host.release()
        show("release")
    }
}
