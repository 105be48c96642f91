/*
 * A PlayerView that owns one ExoPlayer and plays a URL with the on-screen controller kept hidden,
 * optionally muted and looping, while clamping its measured size to optional bounds. setParams
 * stores the bounds that onMeasure reads on the next layout pass. setup queues the media, prepares
 * the player and attaches it to the view; play, pause and release forward to that same player. The
 * player is created with the view and never rebuilt, so release ends playback for this instance.
 */
package io.fenteno.player

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.fenteno.views.presentation.interfaces.PLYPlayerInterface

@UnstableApi
internal class PLYPlayerView(context: Context): PlayerView(context), PLYPlayerInterface {
    private var componentMaxWidth: Int = 0
    private var componentMaxHeight: Int = 0
    private var componentMinWidth: Int = 0
    private var componentMinHeight: Int = 0

    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private val exoPlayer = ExoPlayer.Builder(context)
        .setBandwidthMeter(bandwidthMeter)
        .build()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // clamp the measured size to the component's min/max bounds, keeping the original measure mode
        var newWidthMeasureSpec: Int = widthMeasureSpec
        var newHeightMeasureSpec: Int = heightMeasureSpec

        // Max is applied before min, so if min exceeds max the min wins; e.g. incoming width 800,
        // max 600, min 0 gives 600 with the original mode kept.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(newWidthMeasureSpec))
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxWidth, MeasureSpec.getMode(widthMeasureSpec))

        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(newWidthMeasureSpec))
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinWidth, MeasureSpec.getMode(widthMeasureSpec))

        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(newHeightMeasureSpec))
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxHeight, MeasureSpec.getMode(heightMeasureSpec))

        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(newHeightMeasureSpec))
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinHeight, MeasureSpec.getMode(heightMeasureSpec))

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    /**
     * A bound of zero or less leaves that side unclamped, since onMeasure only applies positive
     * values.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }

    override fun setup(url: String, contentMode: String, isMuted: Boolean, repeat: Boolean) {
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        exoPlayer.apply {
            // Each call appends another item, so calling setup twice queues both URLs.
            addMediaItem(mediaItem)
            playWhenReady = true
            volume = if (isMuted) 0f else 1f
            repeatMode = if (repeat) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
            prepare()
        }

        // Any mode other than "fit" zooms, cropping to fill the view.
        resizeMode = when (contentMode) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }

        this.player = exoPlayer

        // The timeout and the listener below hide the controller again if it is shown anyway.
        useController = false
        controllerAutoShow = false
        controllerShowTimeoutMs = 1

        setControllerVisibilityListener(controllerVisibilityListener)
    }

    /**
     * Initialized at construction, so it already exists when setup registers it.
     */
    private val controllerVisibilityListener = PlayerView.ControllerVisibilityListener { visibility ->
        if (visibility == View.VISIBLE) {
            hideController()
        }
    }

    override fun play() {
        exoPlayer.play()
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun release() {
        exoPlayer.release()
    }

    override fun onDetachedFromWindow() {
        // The cast picks the ControllerVisibilityListener overload for the null; the player itself
        // is freed only by release.
        setControllerVisibilityListener(null as ControllerVisibilityListener?)
        super.onDetachedFromWindow()
    }
}
