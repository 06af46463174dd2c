// Stand-in for a host service's outcome, version and plain value types.
package services

import android.app.PendingIntent

data class ConnectionOutcome(val statusCode: Int, val resolution: PendingIntent?, val message: String?)

object AvailabilityVersion {
  const val CURRENT = 1
}

class OwnerSlot {
  var owner: Any? = null
}

class FeatureValue
