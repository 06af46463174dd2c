// Stand-in for a collections library's list builder.
package builders

class ListCollector(capacity: Int) {
  val items = ArrayList<Any?>(capacity)

  fun add(item: Any?) {
    items.add(item)
  }
}
