/*
 * A video view that owns one ExoPlayer, built at construction with its own bandwidth meter, and
 * clamps its measured size to optional bounds. Callers set the bounds with setParams, then call
 * setup with a URL before play, pause and release. The media is prepared without autoplay and
 * loops, and the playback controls are kept hidden. onMeasure reads the bounds on every layout
 * pass.
 */
package io.fenteno.player

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.annotation.Keep
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import io.fenteno.views.template.interfaces.PLYPlayerInterface

@Keep
class PLYPlayerView(context: Context): PlayerView(context), PLYPlayerInterface {

    /**
     * A value of 0 for any bound means that bound is not applied.
     */
    private var componentMinWidth: Int = 0
    private var componentMaxWidth: Int = 0
    private var componentMinHeight: Int = 0
    private var componentMaxHeight: Int = 0

    var bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

    private val exoPlayer = SimpleExoPlayer.Builder(context)
        .setBandwidthMeter(bandwidthMeter)
        .build()

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var newWidthMeasureSpec = widthMeasureSpec
        // The maximum is applied before the minimum, so the minimum wins when they conflict. For
        // example, with max 300 and min 400, an incoming size of 500 becomes 300 and then 400. The
        // measure mode is kept as it was.
        if (componentMaxWidth > 0 && componentMaxWidth < MeasureSpec.getSize(newWidthMeasureSpec)) {
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxWidth, MeasureSpec.getMode(newWidthMeasureSpec))
        }

        if (componentMinWidth > 0 && componentMinWidth > MeasureSpec.getSize(newWidthMeasureSpec)) {
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinWidth, MeasureSpec.getMode(newWidthMeasureSpec))
        }

        var newHeightMeasureSpec = heightMeasureSpec
        if (componentMaxHeight > 0 && componentMaxHeight < MeasureSpec.getSize(newHeightMeasureSpec)) {
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMaxHeight, MeasureSpec.getMode(newHeightMeasureSpec))
        }

        if (componentMinHeight > 0 && componentMinHeight > MeasureSpec.getSize(newHeightMeasureSpec)) {
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(componentMinHeight, MeasureSpec.getMode(newHeightMeasureSpec))
        }

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    fun setParams(componentMinWidth: Int, componentMaxWidth: Int, componentMinHeight: Int, componentMaxHeight: Int) {
        this.componentMinWidth = componentMinWidth
        this.componentMaxWidth = componentMaxWidth
        this.componentMinHeight = componentMinHeight
        this.componentMaxHeight = componentMaxHeight
    }

    override fun setup(url: String, contentMode: String, isMuted: Boolean) {

        setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        // This appends to the player's playlist rather than replacing it, so each call to setup
        // adds another item.
        exoPlayer.addMediaItem(mediaItem)
        // The player is prepared but waits for play() to start.
        exoPlayer.setPlayWhenReady(false)
        exoPlayer.prepare()

        // Any contentMode other than "fit" falls back to zoom, the same as "fill".
        resizeMode = when (contentMode) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
        setPlayer(exoPlayer)
        controllerAutoShow = false
        if (isMuted) {
            exoPlayer.volume = 0f
        } else {
            exoPlayer.volume = 1f
        }
        // A 1 ms timeout together with the listener below hides the controller almost as soon as
        // it appears, for example after a touch.
        controllerShowTimeoutMs = 1
        // Repeat-all loops the playlist without end.
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
        this.hideController()
        setControllerVisibilityListener { visibility ->
            if (visibility == View.VISIBLE) {
                hideController()
            }
        }
    }

    override fun play() {
        exoPlayer.play()
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun release() {
        // The view keeps no other player, so after this call it cannot play again.
        exoPlayer.release()
    }
}
