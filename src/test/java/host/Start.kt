package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: launches the app as a new user would and prints the screen now showing. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Host.start()
        val activity = Host.launch()
        // Idling again lets work posted after launch show in the printed texts.
        Host.idle()
        println("Showing: ${activity.javaClass.simpleName}")
        Host.texts(activity.window.decorView).forEach { println("  $it") }
    }
}
