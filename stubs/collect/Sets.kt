// Stand-in for a collection library's set helpers.
package collect

class EmptyValueSet {
  companion object {
    @JvmField val INSTANCE: Set<String> = emptySet()
  }
}

object SetConversions {
  fun toSet(items: List<String>): Set<String> = LinkedHashSet(items)
}
