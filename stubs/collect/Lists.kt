// Stand-in for a collections library's list conversions.
package collect

object ListConversions {
  fun <T> arrayListOf(items: Array<T>): ArrayList<T> = ArrayList(items.asList())
}
