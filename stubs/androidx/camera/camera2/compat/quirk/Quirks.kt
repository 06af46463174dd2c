// Stand-in for a camera library's quirk markers (a camera device pipeline; not rebuilt).
package androidx.camera.camera2.compat.quirk

class AfRegionFlipHorizontallyQuirk

class CrashWhenTakingPhotoWithAutoFlashAEModeQuirk

class ImageCaptureFailWithAutoFlashQuirk

class TorchFlashRequiredFor3aUpdateQuirk
