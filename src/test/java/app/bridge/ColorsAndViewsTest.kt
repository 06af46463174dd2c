/*
 * Robolectric tests of CredentialBridge's XML color parsing, view lookup, log tag and owner
 * constructors. shader() parses a resource into a shader, reads its private color, stop and tile
 * fields by reflection and joins them into one string to compare; failure() returns the message of
 * the XmlPullParserException that a bad resource raises. Several checks read the lines logged
 * under the "Diagnostics" tag, so they depend on that exact text.
 */
package app.bridge

import android.app.Activity
import android.graphics.Color
import android.graphics.Shader.TileMode
import android.util.Log
import android.view.View
import binding.ChannelBinding
import com.cashfree.pg.core.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.xmlpull.v1.XmlPullParserException
import services.OwnerSlot

@RunWith(RobolectricTestRunner::class)
class ColorsAndViewsTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun shader(id: Int): String {
    val s = CredentialBridge.createFromXml(app.resources, id, app.theme).delegate!!
    // getDeclaredField throws NoSuchFieldException if the platform shader has no field by that
    // name.
    fun f(name: String) = s.javaClass.getDeclaredField(name).run { isAccessible = true; get(s) }
    // Colors are stored as color longs, so each one is converted back to ARGB and printed as hex:
    // 0xff0000ff becomes "ff0000ff".
    val colors = (f("mColorLongs") as LongArray).map { Integer.toHexString(Color.toArgb(it)) }
    // Sweep gradients have no tile mode field, so their string ends with an empty mode after a
    // trailing space.
    val mode = if (s.javaClass.simpleName == "SweepGradient") "" else f("mTileMode")
    return "${s.javaClass.simpleName} $colors ${(f("mPositions") as FloatArray).toList()} $mode"
  }

  private fun failure(id: Int) =
      assertThrows(XmlPullParserException::class.java) { CredentialBridge.createFromXml(app.resources, id, null) }.message!!

  @Test fun gradients() {
    assertEquals("LinearGradient [ffff0000, ff0000ff] [0.0, 0.6] MIRROR", shader(R.xml.g_items))
    assertEquals("RadialGradient [ff000001, ff000002, ff000003] [0.0, 0.5, 1.0] REPEAT", shader(R.xml.g_three))
    assertEquals("SweepGradient [ff000001, ff000003] [0.0, 1.0] ", shader(R.xml.g_two))
    assertEquals("<gradient> tag requires 'gradientRadius' attribute with radial type", failure(R.xml.g_norad))
    assertTrue(failure(R.xml.g_bad).endsWith("<item> tag requires a 'color' attribute and a 'offset' attribute!"))
    assertTrue(failure(R.xml.g_root).endsWith("unsupported complex color tag shape"))
    // A plain gradient has no state-dependent colors; the selector has them and gives 0xff000002
    // through getRequestToken.
    assertFalse(CredentialBridge.createFromXml(app.resources, R.xml.g_items, null).isStateful())
    val selector = CredentialBridge.createFromXml(app.resources, R.xml.sel, null)
    assertEquals(0xff000002.toInt(), selector.getRequestToken)
    assertTrue(selector.isStateful())
  }

  @Test fun gradientStops() {
    CredentialBridge(intArrayOf(1, 2), floatArrayOf(0f, 1f), 0)
    // Each bad pair breaks one rule: lengths differ, no colors, or offsets that do not strictly
    // increase, since 0.5 followed by 0.5 is rejected.
    for ((c, o) in listOf(intArrayOf(1) to floatArrayOf(0f, 1f), intArrayOf() to floatArrayOf(), intArrayOf(1, 2) to floatArrayOf(.5f, .5f)))
      assertThrows(NullPointerException::class.java) { CredentialBridge(c, o, 0) }
    assertEquals(listOf("colors and startPoints should be same length", "No colors have been defined",
        "startPoints should be in increasing order"), ShadowLog.getLogsForTag("Diagnostics").map { it.msg })
  }

  @Test fun contentSensitivity() {
    val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    act.setContentView(View(act).apply { id = 42 })
    val view = CredentialBridge(42, 0, act, null)
    view.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE)
    assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, view.getContentSensitivity())
    assertEquals(0, CredentialBridge(7, 0, act, null).getContentSensitivity())
    // A content view with id 7 does not exist, so the lookup returns 0 and logs exactly one line.
    assertEquals("FlutterView with ID 7not found", ShadowLog.getLogsForTag("Diagnostics").single().msg)
  }

  @Test fun loggingTagAndOwner() {
    ShadowLog.setLoggable("tag", Log.WARN)
    val tag = CredentialBridge("tag", arrayOf("a", "b"))
    assertEquals("[a,b]  5", "${tag.preparedGetCredentialHandle} ${tag.getRequestToken}")
    assertEquals("", CredentialBridge("t", arrayOf()).preparedGetCredentialHandle)
    // 24 characters is one more than the 23-character limit named in the message.
    val long = "x".repeat(24)
    assertEquals("tag \"$long\" is longer than the 23 character maximum",
        assertThrows(IllegalArgumentException::class.java) { CredentialBridge(long, arrayOf()) }.message)
    val slot = OwnerSlot()
    // Constructing the object sets it as the slot's owner.
    assertSame(CredentialBridge(1, ChannelBinding(), slot), slot.owner)
  }
}
