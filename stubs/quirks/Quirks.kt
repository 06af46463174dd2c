// Stand-in for the camera pipeline's quirk rules (a camera device pipeline; not rebuilt).
package quirks

import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import androidx.camera.camera2.compat.quirk.AfRegionFlipHorizontallyQuirk
import androidx.camera.camera2.compat.quirk.CrashWhenTakingPhotoWithAutoFlashAEModeQuirk
import androidx.camera.camera2.compat.quirk.ImageCaptureFailWithAutoFlashQuirk
import androidx.camera.camera2.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk
import pipe.CameraMetadata
import tuning.OutputSizes

class QuirkSet(private val quirks: List<Any>) {
  fun contains(type: Class<*>) = quirks.any(type::isInstance)

  fun <T> find(type: Class<T>): T? = quirks.firstOrNull(type::isInstance)?.let(type::cast)
}

/**
 * One camera's quirks: a front lens fails auto-flash captures and has mirrored AF regions; a legacy
 * device with a flash unit needs the torch for 3A updates. Absent metadata gives no quirks.
 */
class CameraQuirks(val metadata: CameraMetadata, val outputSizes: OutputSizes) {
  fun quirkSet(): QuirkSet {
    val front = metadata?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    val legacy =
        metadata?.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ==
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
    val flash = metadata?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
    return QuirkSet(
        listOfNotNull(
            if (front) ImageCaptureFailWithAutoFlashQuirk() else null,
            if (front) AfRegionFlipHorizontallyQuirk() else null,
            if (legacy && flash) TorchFlashRequiredFor3aUpdateQuirk() else null))
  }
}

/** Device-wide quirks: releases before API 23 crash on auto-flash AE captures. */
object DeviceQuirks {
  fun all() = QuirkSet(listOfNotNull(if (Build.VERSION.SDK_INT < 23) CrashWhenTakingPhotoWithAutoFlashAEModeQuirk() else null))
}
