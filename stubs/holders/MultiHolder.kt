// Stand-in for a library's value holder: gradient colour stops, or three plain values.
package holders

class MultiHolder(val index: Int, val primary: Any?, val secondary: Any?) {
  constructor(colors: List<Int>, offsets: List<Float>) : this(0, colors.toIntArray(), offsets.toFloatArray())

  constructor(start: Int, end: Int) : this(0, intArrayOf(start, end), floatArrayOf(0f, 1f))

  constructor(start: Int, center: Int, end: Int) :
      this(0, intArrayOf(start, center, end), floatArrayOf(0f, 0.5f, 1f))
}
