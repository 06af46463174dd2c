// Stand-in for a host service's connection lifecycle helper and the failure it keeps.
package lifecycle

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.os.Handler
import java.util.concurrent.atomic.AtomicReference
import services.ConnectionOutcome

class FailedConnection(val result: ConnectionOutcome, val clientId: Int)

/** Receives connection failures on its [handler] (message 5, the client id as arg1). */
class ConnectionManager(val handler: Handler) {
  fun reportFailure(outcome: ConnectionOutcome, clientId: Int) {
    handler.sendMessage(handler.obtainMessage(5, clientId, 0, outcome))
  }
}

/** Answers the service's availability status for a context (0 when available). */
fun interface Availability {
  fun check(context: Context, version: Int): Int
}

class ConnectionHelper(private val host: Context, val manager: ConnectionManager, val availability: Availability) {
  val failure = AtomicReference<FailedConnection?>()

  fun context() = host

  /** Takes back a failure that was being resolved when the state was saved. */
  fun restore(state: Bundle?) {
    if (state != null && state.getBoolean("resolving_error")) {
      val resolution = state.getParcelable("failed_resolution", PendingIntent::class.java)
      failure.set(FailedConnection(ConnectionOutcome(state.getInt("failed_status"), resolution, null),
          state.getInt("failed_client_id", -1)))
    }
  }
}
