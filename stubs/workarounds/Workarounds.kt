// Stand-in for the camera pipeline's workarounds (a camera device pipeline; not rebuilt).
package workarounds

import pipe.CameraMetadata

class OutputSizeCorrector(val metadata: CameraMetadata)

enum class Workaround {
  AUTO_FLASH_ALLOWED,
  AUTO_FLASH_DISABLED,
  TORCH_FOR_3A_REQUIRED,
  TORCH_FOR_3A_NOT_REQUIRED,
  AF_REGION_FLIPPED,
  AF_REGION_NORMAL,
}
