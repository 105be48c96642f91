/*
 * Drives a PLYPlayerView through the host interface under Robolectric, with a fresh view and
 * Activity for each test from the field initializers. Setup is expected to prepare without playing
 * and to map mute to volume 0, repeat to repeat-all and content mode names to resize modes. Each
 * later setup is expected to append an item. Play, pause and release act on the view's own player,
 * and the shared bounds check runs through setParams. The controls are expected to stay hidden
 * until the view is detached.
 */
package io.fenteno.player

import android.view.ViewGroup
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import io.fenteno.views.template.interfaces.PLYPlayerInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class PLYPlayerViewTest {
    private val view = createView() as PLYPlayerView
    private val host: PLYPlayerInterface = view
    /**
     * A getter, not a stored value, so each use reads whatever player the view holds at that
     * moment.
     */
    private val player get() = view.player!!

    @Test
    fun setupPreparesWithoutPlayingAndAppendsOnTheNextCall() {
        host.setup(wavUrl(), "fit", true, false)
        // Volume 0f comes from isMuted, and playWhenReady false shows that setup prepares without
        // starting playback.
        assertEquals(listOf(1, 0f, Player.REPEAT_MODE_OFF, false), listOf(player.mediaItemCount, player.volume, player.repeatMode, player.playWhenReady))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)
        // The second setup then runs on a player that has already reached ready.
        idleUntil { player.playbackState == Player.STATE_READY }

        host.setup(wavUrl(), "unknown", false, true)
        assertEquals(listOf(2, 1f, Player.REPEAT_MODE_ALL), listOf(player.mediaItemCount, player.volume, player.repeatMode))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        host.setup(wavUrl(), "fill", false, true)
        // fill is expected to give zoom as well.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
    }

    @Test
    fun playPauseAndRelease() {
        host.setup(wavUrl(), "fill", true, true)
        host.play()
        idleUntil { player.isPlaying }
        host.pause()
        assertFalse(player.playWhenReady)
        host.release()
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun measuringClampsToTheBounds() = assertBoundsClampTheMeasuredSize(view, view::setParams)

    @Test
    fun controlsNeverStayShownUntilTheListenerIsDroppedOnDetach() {
        host.setup(wavUrl(), "fit", true, false)
        view.showController()
        idleMainLooper()
        assertFalse(view.isControllerFullyVisible)
        view.useController = true
        view.showController()
        idleMainLooper()
        // Even with useController on, the attached view is expected to keep the controls from
        // becoming fully visible.
        assertFalse(view.isControllerFullyVisible)

        (view.parent as ViewGroup).removeView(view)
        view.showController()
        idleMainLooper()
        // Only after the view is removed from its parent does the same call leave the controls
        // fully visible.
        assertTrue(view.isControllerFullyVisible)
    }
}
