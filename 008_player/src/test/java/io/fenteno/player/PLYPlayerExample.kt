// The host's part, run by hand under Robolectric and left out of the default test run: the README
// gives the command, with -Durl=…, -DcontentMode=…, -Dmuted=true|false, -Drepeat=true|false.
package io.fenteno.player

import androidx.media3.ui.PlayerView
import androidx.media3.common.Player
import io.fenteno.views.presentation.interfaces.PLYPlayerInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PLYPlayerExample {
    @Test
    fun run() {
        val host = createView() as PLYPlayerInterface
        val view = host as PlayerView
        fun show(call: String) = with(view.player!!) {
            println("$call: state $playbackState, items $mediaItemCount, volume $volume, repeat mode $repeatMode, " +
                "play when ready $playWhenReady, resize mode ${view.resizeMode}")
        }
        host.setup(System.getProperty("url"), System.getProperty("contentMode"), java.lang.Boolean.getBoolean("muted"), java.lang.Boolean.getBoolean("repeat"))
        show("setup")
        idleUntil { view.player!!.playbackState != Player.STATE_BUFFERING }
        show("prepared")
        host.play()
        show("play")
        host.pause()
        show("pause")
        host.release()
        show("release")
    }
}
