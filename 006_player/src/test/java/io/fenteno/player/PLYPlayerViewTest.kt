/*
 * Checks a PLYPlayerView that is never read as a player view: its ExoPlayer comes from a private
 * field by reflection, and its resize mode comes from its first child, an AspectRatioFrameLayout.
 * Setup is expected to start playback at once, to reload only for a different URL, and to replace
 * the item rather than append one. After release, pause, setup and release are expected to change
 * nothing. A private video size listener is driven by hand to check how the frame's aspect ratio
 * follows the video.
 */
package io.fenteno.player

import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import io.fenteno.views.presentation.interfaces.PLYPlayerInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PLYPlayerViewTest {
    private val view = createView()
    private val host = view as PLYPlayerInterface
    /**
     * Taken once when the test object is built, so every assertion reads the same ExoPlayer, even
     * after release.
     */
    private val player = privateField("exoPlayer") as ExoPlayer
    private val contentFrame = (view as ViewGroup).getChildAt(0) as AspectRatioFrameLayout

    /**
     * Reads a private field by name; if the field is renamed, getDeclaredField throws
     * NoSuchFieldException.
     */
    private fun privateField(name: String) = PLYPlayerView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)

    @Test
    fun setupPlaysAndReloadsOnlyANewUrl() {
        val url = wavUrl()
        host.setup(url, "fit", true, false)
        // playWhenReady true shows that setup starts playback itself, and volume 0f comes from
        // isMuted.
        assertEquals(listOf(1, 0f, Player.REPEAT_MODE_OFF, true), listOf(player.mediaItemCount, player.volume, player.repeatMode, player.playWhenReady))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, contentFrame.resizeMode)
        // Without repeat, the half-second clip plays through to the end.
        idleUntil { player.playbackState == Player.STATE_ENDED }

        host.setup(url, "unknown", false, true)
        // For the same URL the state stays ended, so nothing is reloaded, while volume, repeat
        // mode and resize mode still update.
        assertEquals(listOf(Player.STATE_ENDED, 1f, Player.REPEAT_MODE_ALL), listOf(player.playbackState, player.volume, player.repeatMode))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, contentFrame.resizeMode)
        host.setup(wavUrl(), "fill", false, true)
        // A new URL replaces the item: there is still one, and loading restarts in buffering.
        assertEquals(listOf(1, Player.STATE_BUFFERING), listOf(player.mediaItemCount, player.playbackState))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, contentFrame.resizeMode)
    }

    @Test
    fun playPauseAndReleaseAfterWhichNothingActs() {
        host.setup(wavUrl(), "fill", true, true)
        idleUntil { player.isPlaying }
        host.pause()
        assertFalse(player.playWhenReady)
        host.play()
        assertTrue(player.playWhenReady)
        host.release()
        assertEquals(Player.STATE_IDLE, player.playbackState)

        // After release, these calls are expected to act on nothing: playWhenReady stays true from
        // the play above, volume stays 0 from the muted setup, and the resize mode stays zoom from
        // fill.
        host.pause()
        host.setup(wavUrl(), "fit", false, false)
        host.release()
        assertEquals(listOf(true, 0f), listOf(player.playWhenReady, player.volume))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, contentFrame.resizeMode)
    }

    @Test
    fun videoSizeSetsTheContentFrameAspectRatio() {
        // The listener is invoked directly, so no video or player is involved.
        val listener = privateField("videoSizeListener") as Player.Listener
        val square = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY)
        // The expected 400 x 100 matches a ratio of 300 × 4/3 / 100 = 4 fitted into the 400
        // square.
        listener.onVideoSizeChanged(VideoSize(300, 100, 4f / 3))
        view.measure(square, square)
        assertEquals(listOf(400, 100), listOf(contentFrame.measuredWidth, contentFrame.measuredHeight))
        // A zero height gives no usable ratio, and the frame is then expected to fill the whole
        // 400 x 400.
        listener.onVideoSizeChanged(VideoSize(100, 0))
        view.measure(square, square)
        assertEquals(listOf(400, 400), listOf(contentFrame.measuredWidth, contentFrame.measuredHeight))
    }
}
