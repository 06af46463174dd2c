package component

import adapter.CameraConfigAdapter
import android.content.Context
import base.Slots
import control.DisplayInfoSource
import hints.HintSet
import holders.MultiHolder
import java.util.concurrent.Executors
import pipe.CameraDevices
import usecase.ExecutorHolder

/**
 * Camera objects shared by every use-case component, in the slots the use-case cases read: context,
 * executor, camera devices, a holder of the devices and config adapter, the config adapter, hints.
 */
class CameraComponentRoot(context: Context) {
  val slots =
      Slots().apply {
        first = context
        second = ExecutorHolder(Executors.newSingleThreadExecutor { Thread(it, "CXCP").apply { isDaemon = true } })
        third = CameraDevices(context)
        fifth = CameraConfigAdapter()
        fourth = MultiHolder(0, third, fifth)
        sixth = HintSet()
      }

  /** Reads the shared display information before display sizes are made. */
  fun initialize() {
    DisplayInfoSource.shared.obtain(slots.first as Context)
  }
}
