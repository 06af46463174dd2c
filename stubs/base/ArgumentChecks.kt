// Stand-in for a support library's argument precondition helper.
package base

object ArgumentChecks {
  fun check(condition: Boolean, format: String, vararg args: Any?) {
    if (!condition) throw IllegalArgumentException(String.format(format, *args))
  }
}
