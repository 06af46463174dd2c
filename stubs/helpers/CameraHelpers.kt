// Stand-in for a camera library's small helpers: context joining, presence checks, log settings.
package helpers

import android.util.Log
import kotlin.coroutines.CoroutineContext

object Contexts {
  fun combine(first: CoroutineContext, second: CoroutineContext) = first + second
}

object Nullness {
  fun <T> checkPresent(value: T?): T = value ?: throw NullPointerException()
}

object LogSettings {
  fun isErrorEnabled() = Log.isLoggable("CXCP", Log.ERROR)
}
