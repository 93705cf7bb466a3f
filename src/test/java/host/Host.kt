package host

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ApiServerStub
import stubs.EndpointStub

/**
 * The host's part under Robolectric: it creates the manifest's services, hands their binders to
 * bindService and runs started-service intents, and follows started activities. The API server and
 * VPN endpoint stand-ins run once a JVM; the setting bytes.api.url points the app at the first.
 */
object Host {
    /**
     * EndpointStub starts right after the API server, on the first read only.
     */
    val apiUrl: String by lazy { ApiServerStub.start().also { EndpointStub.start() } }
    private val services = HashMap<String, Service>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val app get() = RuntimeEnvironment.getApplication()

    fun start() {
        apiUrl
        services.clear()
        // The manifest must declare at least one service; with none, services is null and this
        // throws.
        for (info in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services!!) {
            @Suppress("UNCHECKED_CAST") val cls = Class.forName(info.name) as Class<Service>
            val service = Robolectric.buildService(cls).create().get()
            services[info.name] = service
            // Only services whose onBind gives a binder are registered for bindService.
            service.onBind(Intent(app, cls))?.let { shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, cls), ComponentName(app, cls), it) }
        }
    }

    /** Runs the main looper and the started services until nothing is left to do; finished activities are destroyed. */
    fun idle() {
        // A started service may post more work or start other services, so loop until no started
        // intent is left.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // filter copies the list, so removing while iterating is allowed; removed controllers
            // are not destroyed again by finish.
            activities.filter { it.get().isFinishing }.forEach { activities.remove(it); it.pause().stop().destroy() }
            val intent = shadowOf(app).nextStartedService ?: break
            // Every start gets startId 1; an intent for a service missing from the map is still
            // consumed.
            services[intent.component!!.className]?.onStartCommand(intent, 0, 1)
        } while (true)
    }

    /**
     * Uses the wall clock and returns false on timeout instead of throwing, so callers assert the
     * result.
     */
    fun waitFor(millis: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            // The pause gives background threads, such as socket attempts, time to progress.
            Thread.sleep(20)
        }
    }

    /** Creates the activity started last, as the system would, or returns null when none was. */
    fun follow(): Activity? {
        idle()
        val intent = shadowOf(app).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return open(cls, intent)
    }

    /** Launches the launcher activity through the manifest and follows it to the screen now showing. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST") val cls = Class.forName(intent.component!!.className) as Class<Activity>
        var activity: Activity = open(cls, intent)
        // Follows until nothing more is started; this never ends if each screen starts another.
        while (true) activity = follow() ?: return activity
    }

    /**
     * setup runs create, start, resume and visible; idle then runs what they posted.
     */
    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().also { activities += it }.get().also { idle() }

    /** Destroys the activities still open, so that none outlives its test. */
    fun finish() {
        // Destroys every tracked activity, finishing or not.
        activities.forEach { it.pause().stop().destroy() }
        activities.clear()
    }

    fun texts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is not visible.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
