/*
 * Turns bindService into a suspending call and keeps the binder, converted by the bind function,
 * until the service disconnects or unbind is called.
 */
package com.midadex.vpncore.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ServiceBindHolder<T>(
    private val context: Context,
    private val bind: (IBinder) -> T,
    private val unbind: (T) -> Unit
) {
    var service: T? = null
        private set
    private var connection: ServiceConnection? = null

    fun isBound() = service != null

    /** Suspends until the service is connected (or binding is refused). */
    suspend fun bind(intent: Intent) = suspendCancellableCoroutine<Unit> { cont ->
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = binder?.let(bind)
                // The isActive check stops a later onServiceConnected, such as one after the
                // service restarts, from resuming the finished continuation again.
                if (cont.isActive) cont.resume(Unit)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // isBound turns false while the service is gone.
                service = null
            }
        }
        connection = conn
        // A refused bind resumes at once with service still null, so callers must check service
        // afterwards.
        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) cont.resume(Unit)
    }

    fun unbind() {
        connection?.let { context.unbindService(it) }
        service?.let(unbind)
        service = null
        connection = null
    }
}
