// Shared by the Android parts' tests and examples: the host's creation of the view, a tiny WAV to
// play, a wait on the main looper, and the size bounds check of the parts that have setParams.
package io.fenteno.player

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** Does the host SDK's part: creates the view by name through reflection and shows it in an Activity. */
fun createView(activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()): View {
    // The class is loaded by name through its single-Context constructor, so callers get a plain
    // View and cast it. The default argument builds a new Activity on each call.
    val view = Class.forName("io.fenteno.player.PLYPlayerView").getConstructor(Context::class.java)
        .newInstance(activity) as View
    // Attaching gives the view a parent, which the controller tests need in order to remove it
    // again.
    activity.setContentView(view)
    return view
}

/** Writes half a second of 8 kHz, 16-bit mono silence to a WAV file and returns its file URL. */
fun wavUrl(): String {
    // 8000 Hz × 2 bytes × 1 channel is 16000 bytes per second, so 8000 bytes of samples last half
    // a second.
    val dataSize = 8000
    // The RIFF size counts everything after its first 8 bytes: 36 + 8000 = 8036. The rest is the
    // 16-byte fmt chunk (PCM, one channel, 8000 Hz, byte rate 16000, block align 2, 16 bits) and
    // the data size.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(dataSize)
    // Each call leaves a new file that remains until the JVM exits.
    val file = File.createTempFile("silence", ".wav").apply { deleteOnExit() }
    // For signed 16-bit PCM, zero bytes are silence.
    file.writeBytes(header.array() + ByteArray(dataSize))
    return "file://" + file.absolutePath
}

/** Runs the main looper in small steps until the condition holds, for five seconds at most. */
fun idleUntil(condition: () -> Boolean) {
    // 500 rounds of 10 ms of looper time make the five seconds. The real sleep gives ExoPlayer's
    // own threads time to advance.
    repeat(500) {
        // The condition is checked before any idling, so a condition that already holds returns
        // without moving the looper.
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    throw AssertionError("condition not met in time")
}

/**
 * Sets the bounds (minWidth, maxWidth, minHeight, maxHeight), measures the view with 500 x 200 offered
 * exactly, and checks the measured size: max clamps first, then min wins, and 0 leaves a side alone.
 */
fun assertBoundsClampTheMeasuredSize(view: View, setParams: (Int, Int, Int, Int) -> Unit) {
    // At 500 x 200, max width 300 cuts 500 to 300 and min height 400 raises 200 to 400. Min width
    // 400 wins over max width 300, and max height 100 cuts 200 to 100. All zeros leave 500 x 200.
    val cases = listOf(listOf(0, 300, 400, 0) to listOf(300, 400), listOf(400, 300, 0, 100) to listOf(400, 100),
        listOf(0, 0, 0, 0) to listOf(500, 200))
    for ((bounds, size) in cases) {
        setParams(bounds[0], bounds[1], bounds[2], bounds[3])
        // The same EXACTLY offer in every case means any change in size comes only from the
        // bounds.
        view.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        // The bounds go into the message so that a failure names its case.
        assertEquals("bounds $bounds", size, listOf(view.measuredWidth, view.measuredHeight))
    }
}
