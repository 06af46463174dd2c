// Stand-in for a host service's deferred lifecycle callback.
package runnables

import android.os.Bundle
import app.bridge.CredentialBridge
import lifecycle.ConnectionHelper

class DeferredRunnable(val bridge: CredentialBridge, val helper: ConnectionHelper, val code: Int, val flag: Boolean) :
    Runnable {
  /** Hands the newly added helper its part of the state the bridge restored. */
  override fun run() {
    helper.restore((bridge.preparedGetCredentialHandle as Bundle?)?.getBundle("ConnectionlessLifecycleHelper"))
  }
}
