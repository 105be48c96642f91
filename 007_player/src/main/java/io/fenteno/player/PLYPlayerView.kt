/*
 * A video view that owns one ExoPlayer and shows its output with the built-in playback controls
 * kept hidden. The player is built when the view is constructed, but it only gets media, volume,
 * repeat mode and resize mode when setup is called, and it is attached to the view at that point.
 * Optional min and max sizes from setParams are applied to the measure specs in onMeasure. Callers
 * drive playback through play, pause and release.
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
class PLYPlayerView(context: Context): PlayerView(context), PLYPlayerInterface {

    private lateinit var bandwidthMeter: DefaultBandwidthMeter
    private lateinit var exoPlayer: ExoPlayer

    /**
     * For each of the four bounds, zero or a negative value means no limit, since onMeasure only
     * applies values above zero.
     */
    private var componentMinWidth: Int = 0
    private var componentMaxWidth: Int = 0

    private var componentMinHeight: Int = 0
    private var componentMaxHeight: Int = 0

    init {
        // The meter is given to the builder so that this player uses it for its bandwidth
        // estimates.
        bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        exoPlayer = ExoPlayer.Builder(context)
            .setBandwidthMeter(bandwidthMeter)
            .build()
    }

    // Hides the controller as soon as it becomes visible
    private val controllerVisibilityListener = ControllerVisibilityListener { visibility ->
        if (visibility == View.VISIBLE) {
            hideController()
        }
    }

    // Clamps the measure specs to the component's min/max bounds when they are set
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newWidthMeasureSpec = widthMeasureSpec
        // Max is checked before min, so min wins if they conflict. For example, with max 300, min
        // 400 and spec size 500, the size becomes 300 and then 400, and the measure mode is kept.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(newWidthMeasureSpec)) {
            val adaptedMeasureMode = MeasureSpec.getMode(newWidthMeasureSpec)
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxWidth, adaptedMeasureMode)
        }
        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(newWidthMeasureSpec)) {
            val adaptedMeasureMode = MeasureSpec.getMode(newWidthMeasureSpec)
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinWidth, adaptedMeasureMode)
        }

        var newHeightMeasureSpec = heightMeasureSpec
        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(newHeightMeasureSpec)) {
            val adaptedMeasureMode = MeasureSpec.getMode(newHeightMeasureSpec)
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxHeight, adaptedMeasureMode)
        }
        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(newHeightMeasureSpec)) {
            val adaptedMeasureMode = MeasureSpec.getMode(newHeightMeasureSpec)
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinHeight, adaptedMeasureMode)
        }

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    /**
     * The new bounds are not applied until the next measure pass, because this method does not
     * request a new layout.
     */
    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }

    override fun setup(url: String, contentMode: String, isMuted: Boolean, repeat: Boolean) {
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        // addMediaItem appends to the playlist, so each further setup call adds one more item to
        // play.
        exoPlayer.addMediaItem(mediaItem)
        exoPlayer.playWhenReady = true

        exoPlayer.volume = if (isMuted) 0f else 1f
        exoPlayer.repeatMode = if (repeat) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF

        exoPlayer.prepare()

        // Any string other than "fit" falls back to zoom, the same as "fill".
        this.resizeMode = when(contentMode) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }

        this.player = exoPlayer
        this.useController = false
        this.controllerAutoShow = false
        // With the controller already disabled, the 1 ms timeout and the listener that hides the
        // controller on show keep any controls from appearing.
        this.controllerShowTimeoutMs = 1
        this.setControllerVisibilityListener(controllerVisibilityListener)
    }

    override fun play() {
        exoPlayer.play()
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun release() {
        // Detaching the view does not release the player, so the owner has to call this.
        exoPlayer.release()
    }

    override fun onDetachedFromWindow() {
        // The cast picks the ControllerVisibilityListener overload, so passing null is not
        // ambiguous.
        setControllerVisibilityListener(
            null as ControllerVisibilityListener?
        )
        super.onDetachedFromWindow()
    }
}
