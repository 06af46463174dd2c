// Stand-in for a data-transport library's guarded unit of work.
package guard

interface CriticalBlock<T> {
  fun execute(): T
}
