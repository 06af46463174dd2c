// Stand-in for a host service's looper-bound handler.
package looper

import android.os.Handler
import android.os.Looper

class LooperHandler(looper: Looper, val kind: Int) : Handler(looper)
