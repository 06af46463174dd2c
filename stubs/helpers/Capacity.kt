// Stand-in for a collection library's capacity growth rule.
package helpers

object Capacity {
  fun grow(old: Int, needed: Int): Int = maxOf(needed, old + (old shr 1) + 1)
}
