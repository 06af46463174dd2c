// Stand-in for a string-concatenation helper.
package adapter

object TextFormat {
  fun concat(number: Int, first: String, second: String) = first + number + second
}
