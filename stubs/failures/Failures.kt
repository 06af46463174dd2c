// Stand-in for a runtime library's failure helper.
package failures

object Failures {
  fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
