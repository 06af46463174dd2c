// Stand-in for a support library's resource inflation helpers.
package resinflate

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.util.AttributeSet
import org.xmlpull.v1.XmlPullParser

object TypedArrays {
  fun obtain(resources: Resources, theme: Resources.Theme?, attrs: AttributeSet, ids: IntArray): TypedArray =
      theme?.obtainStyledAttributes(attrs, ids, 0, 0) ?: resources.obtainAttributes(attrs, ids)
}

object ColorStateListReader {
  /** Reads the <item> children of the <selector> the parser stands on: state attributes and colour. */
  fun read(resources: Resources, parser: XmlPullParser, attrs: AttributeSet, theme: Resources.Theme?): ColorStateList {
    val depth = parser.depth + 1
    val states = ArrayList<IntArray>()
    val colors = ArrayList<Int>()
    while (true) {
      val event = parser.next()
      if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG && parser.depth < depth) break
      if (event != XmlPullParser.START_TAG || parser.depth > depth || parser.name != "item") continue
      val array = TypedArrays.obtain(resources, theme, attrs, intArrayOf(android.R.attr.color))
      colors += array.getColor(0, 0)
      array.recycle()
      // Only android:color is dropped from the state list here; the support library's reader also
      // applies and drops alpha attributes, which this stub would add as negated state entries.
      states += (0 until attrs.attributeCount)
          .map { attrs.getAttributeNameResource(it) to attrs.getAttributeBooleanValue(it, false) }
          .filter { it.first != android.R.attr.color }
          .map { if (it.second) it.first else -it.first }
          .toIntArray()
    }
    return ColorStateList(states.toTypedArray(), colors.toIntArray())
  }
}
