// Stand-in for a plugin's diagnostic logger.
package diagnostics

import android.util.Log

object Diagnostics {
  fun report(message: String) {
    Log.e("Diagnostics", message)
  }
}
