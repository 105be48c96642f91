/*
 * Plays one URL-based video through an ExoPlayer that renders into a TextureView, wrapped in an
 * aspect-ratio frame centered in this view. The init block wires the texture and a size listener
 * once, and the listener keeps the frame's ratio matched to the decoded video. Callers run setup()
 * to load and configure, then play() or pause(), and finally release(), after which every entry
 * point returns immediately.
 */
package io.fenteno.player

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import io.fenteno.views.presentation.interfaces.PLYPlayerInterface

@UnstableApi
class PLYPlayerView(context: Context) : FrameLayout(context), PLYPlayerInterface {

    private val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    private val contentFrame: AspectRatioFrameLayout = AspectRatioFrameLayout(context)
    private val textureView: TextureView = TextureView(context)
    // Once `release()` is called, play / pause / setup / release become no-ops.
    private var isReleased = false

    // URL of the media item currently set, so `setup()` only replaces the
    // item when a *different* URL is passed.
    private var currentUrl: String? = null

    private val videoSizeListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val width = videoSize.width
            val height = videoSize.height
            // Scales width by the pixel aspect ratio so non-square pixels display correctly, e.g.
            // 1440x1080 with ratio 4/3 gives 1920/1080 ≈ 1.78. A zero dimension yields 0 instead
            // of dividing by zero.
            val aspectRatio = if (height == 0 || width == 0) 0f else width.toFloat() * videoSize.pixelWidthHeightRatio / height
            contentFrame.setAspectRatio(aspectRatio)
        }
    }

    init {
        contentFrame.addView(
            textureView,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )

        addView(contentFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        exoPlayer.setVideoTextureView(textureView)
        exoPlayer.addListener(videoSizeListener)
    }

    override fun setup(url: String, contentMode: String, isMuted: Boolean, repeat: Boolean) {
        if (isReleased) return
        // Only set and prepare a new MediaItem if the URL actually changed.
        if (currentUrl != url) {
            currentUrl = url
            val mediaItem = MediaItem.fromUri(Uri.parse(url))
            exoPlayer.setMediaItem(mediaItem)
            exoPlayer.prepare()
        }
        // Set on every call, so calling setup() again with the same URL resumes playback even
        // after pause().
        exoPlayer.playWhenReady = true
        exoPlayer.volume = if (isMuted) 0.0f else 1.0f
        exoPlayer.repeatMode = if (repeat) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF

        // "fit" maps to FIT; any other content mode fills the frame with ZOOM
        contentFrame.resizeMode = if (contentMode == "fit") AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    override fun play() {
        if (isReleased) return
        exoPlayer.play()
    }

    override fun pause() {
        if (isReleased) return
        exoPlayer.pause()
    }

    /**
     * Detaches the listener and texture before releasing, and clears currentUrl. Because exoPlayer
     * is built only once, this view cannot play again afterwards.
     */
    override fun release() {
        if (isReleased) return
        isReleased = true
        currentUrl = null
        exoPlayer.removeListener(videoSizeListener)
        exoPlayer.clearVideoTextureView(textureView)
        exoPlayer.release()
    }
}
