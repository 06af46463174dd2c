// Stand-in for a support library's small map.
package arrays

typealias SmallMap<K, V> = android.util.ArrayMap<K, V>
