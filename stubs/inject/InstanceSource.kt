// Stand-in for a dependency-injection library's provider types: a source of instances and its caching wrapper.
package inject

interface InstanceSource<T> {
  fun get(): T
}

/** Caches the first value the wrapped source returns. */
class SingleCheck<T> private constructor(private val source: InstanceSource<T>) : InstanceSource<T> {
  private var done = false
  private var value: T? = null

  @Suppress("UNCHECKED_CAST")
  override fun get(): T {
    if (!done) {
      value = source.get()
      done = true
    }
    return value as T
  }

  companion object {
    @JvmStatic
    fun <T> of(source: InstanceSource<T>): InstanceSource<T> = source as? SingleCheck<T> ?: SingleCheck(source)
  }
}
