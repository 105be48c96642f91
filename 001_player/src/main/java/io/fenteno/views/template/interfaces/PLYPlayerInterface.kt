// Stand-in for the host SDK's interface, which the host hands in at run time: only what this part overrides.
package io.fenteno.views.template.interfaces

interface PLYPlayerInterface {
    /**
     * The tests expect isMuted to give volume 0, repeat to give repeat-all, and an unknown
     * contentMode to give zoom.
     */
    fun setup(url: String, contentMode: String, isMuted: Boolean, repeat: Boolean)
    fun play()
    fun pause()
    fun release()
}
