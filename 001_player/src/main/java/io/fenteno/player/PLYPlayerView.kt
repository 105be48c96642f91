/*
 * A StyledPlayerView that plays one media URL through its own ExoPlayer with the playback
 * controller kept hidden, and clamps its measured size to optional bounds. setParams stores the
 * bounds that onMeasure applies on every layout pass. setup queues the item, prepares it without
 * starting, sets resize mode, volume and repeat, then attaches the player to the view. play, pause
 * and release all act on that same ExoPlayer, so setup should run before play.
 */
package io.fenteno.player

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.annotation.Keep
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.ui.StyledPlayerView.ControllerVisibilityListener
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import io.fenteno.views.template.interfaces.PLYPlayerInterface

@Keep
class PLYPlayerView(context: Context): StyledPlayerView(context), PLYPlayerInterface {

    /**
     * Size bounds in pixels; a value of 0 or less means that bound is not applied.
     */
    private var componentMaxWidth: Int = 0
    private var componentMinWidth: Int = 0
    private var componentMaxHeight: Int = 0
    private var componentMinHeight: Int = 0

    /**
     * Declared before exoPlayer so it is already built when the player builder below receives it.
     */
    var bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private var exoPlayer: ExoPlayer = SimpleExoPlayer.Builder(context)
        .setBandwidthMeter(bandwidthMeter)
        .build()

    // Keeps the controller hidden whenever it becomes visible
    private val controllerVisibilityListener = ControllerVisibilityListener { visibility ->
        if (visibility == View.VISIBLE) {
            hideController()
        }
    }

    /**
     * The parent's spec mode is kept; only the size changes. Max is applied first, then min is
     * checked against the already clamped size, so min wins if min > max. Example: width 800
     * EXACTLY, max 600, min 700 gives 600, then 700 EXACTLY.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newWidthMeasureSpec = widthMeasureSpec

        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(widthMeasureSpec)) {
            val mode = MeasureSpec.getMode(widthMeasureSpec)
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxWidth, mode)
        }

        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(newWidthMeasureSpec)) {
            val mode = MeasureSpec.getMode(widthMeasureSpec)
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinWidth, mode)
        }

        var newHeightMeasureSpec = heightMeasureSpec
        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(heightMeasureSpec)) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxHeight, mode)
        }

        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(newHeightMeasureSpec)) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinHeight, mode)
        }

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    fun setParams(
        componentMinWidth: Int,
        componentMaxWidth: Int,
        componentMinHeight: Int,
        componentMaxHeight: Int
    ) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }

    override fun setup(url: String, contentMode: String, isMuted: Boolean, repeat: Boolean) {
        setParams(
            componentMinWidth,
            componentMaxWidth,
            componentMinHeight,
            componentMaxHeight
        )
        // addMediaItem appends, so calling setup again queues a second item after the first.
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        exoPlayer.addMediaItem(mediaItem)
        // Prepared but not started; playback begins only when play() is called.
        exoPlayer.playWhenReady = false
        exoPlayer.prepare()
        // Only "fit" letterboxes the video; "fill" and any other string crop to fill the view.
        resizeMode =
            when (contentMode) {
                "fill" -> {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
                "fit" -> {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                else -> {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
            }
        // Attaching here binds the view's surface to this player.
        player = exoPlayer
        controllerAutoShow = false
        if (isMuted) {
            // Volume is set on the player, so muting affects the audio output, not just the view.
            exoPlayer.volume = 0f
        } else {
            exoPlayer.volume = 1f
        }
        if (repeat) {
            // REPEAT_MODE_ALL loops the whole queue, which is the single item unless setup ran
            // more than once.
            exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        } else {
            exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
        }
        // Controller is hidden and disabled; the 1 ms timeout hides it again almost at once if it
        // ever shows.
        hideController()
        useController = false
        controllerAutoShow = false
        controllerShowTimeoutMs = 1

        // The listener hides the controller whenever it turns visible.
        setControllerVisibilityListener(controllerVisibilityListener)
    }
    override fun play() {
        exoPlayer.play()
    }
    override fun pause() {
        exoPlayer.pause()
    }
    /**
     * exoPlayer is never rebuilt, so after this the view cannot play again.
     */
    override fun release() {
        exoPlayer.release()
    }

    override fun onDetachedFromWindow() {
        // Only the listener is removed on detach; the player keeps running until release is
        // called.
        setControllerVisibilityListener(null as ControllerVisibilityListener?)
        super.onDetachedFromWindow()
    }
}
