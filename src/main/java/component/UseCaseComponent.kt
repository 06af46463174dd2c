/*
 * Gives one camera's use-case code a table of sources to pull its collaborators from. Every index
 * source is created with the same root and this component, so whatever it builds can reach the
 * shared camera objects and the other sources of this camera through them. Only the index tells
 * the bridges apart, so the numbers act as a contract: moving a property to another index changes
 * what it returns. The helpers at the end fetch a source and cast its result, so a source that
 * builds the wrong type fails there with a ClassCastException.
 */
package component

import adapter.UseCaseManager
import androidx.camera.camera2.compat.quirk.AfRegionFlipHorizontallyQuirk
import app.bridge.CredentialBridge
import app.bridge.sourceOf
import control.SessionConfigAdapter
import control.UseCaseThreads
import holders.MultiHolder
import inject.InstanceSource
import inject.SingleCheck
import pipe.CameraId
import quirks.CameraQuirks
import usecase.CaptureTracker
import usecase.PreviewTracker
import usecase.StateRepository
import workarounds.Workaround

/**
 * Use-case sources of one camera. Each index source is a variant-7 bridge whose index is its use-case
 * case, built once per component except display sizes, which re-initialize the root on every get().
 */
class UseCaseComponent(val root: CameraComponentRoot, val cameraId: CameraId) {
  /**
   * Indices run from 0 to 31 with no gaps, 29 being taken by displaySizesSource; no two properties
   * share an index.
   */
  val cameraInfoSource = once(0)
  val managerImplSource = once(1)
  val stateAdapterSource = once(2)
  val propertiesSource = once(3)
  val metadataSource = once(4)
  val flashControlSource = once(5)
  val state3aSource = once(6)
  val quirksSource = once(7)
  val outputSizesSource = once(8)
  val streamMapSource = once(9)
  val sizeCorrectorSource = once(10)
  val useCaseThreadsSource = once(11)
  val requestListenersSource = once(12)
  val evCompControlSource = once(13)
  val evCompensationSource = once(14)
  val torchControlSource = once(15)
  val stillCaptureSource = once(16)
  val focusMeteringSource = once(17)
  val lowLightSource = once(18)
  val videoUsageSource = once(19)
  val zoomCompatSource = once(20)
  val zoomRatioControlSource = once(21)
  val zoomRangeSource = once(22)
  val sessionProcessorHolderSource = once(23)
  val cameraControlSource = once(24)
  val controlStateSource = once(25)
  val sessionInfoSource = once(26)
  val encoderProfilesSource = once(27)
  val cameraIdTextSource = once(28)
  val displaySizesSource: InstanceSource<Any?> = CredentialBridge(29, VARIANT, root, this)
  val sessionConfigSource = once(30)
  val cameraSource = once(31)
  /**
   * These four build their objects with plain constructors and do not go through the bridge or its
   * index.
   */
  val useCaseManagerSource = sourceOf { UseCaseManager() }
  val captureTrackerSource = sourceOf { CaptureTracker() }
  val previewTrackerSource = sourceOf { PreviewTracker() }
  val stateRepositorySource = sourceOf { StateRepository() }
  /**
   * Kotlin's lazy reads the threads source on first access only and keeps that scope for the rest
   * of the component's life.
   */
  val lazyScope = lazy { (useCaseThreadsSource.get() as UseCaseThreads).scope }
  val holder = MultiHolder(24, root, this)

  fun sessionSettings() = sessionConfigSource.get() as SessionConfigAdapter

  /** Metering regions are mirrored on cameras with the horizontal AF-region quirk. */
  fun meteringCorrector() =
      if ((quirksSource.get() as CameraQuirks).quirkSet().contains(AfRegionFlipHorizontallyQuirk::class.java))
          /**
           * Example: camera 1 in CameraTest has the quirk and gets AF_REGION_FLIPPED, while camera
           * 0, whose quirk set lacks it, falls through to AF_REGION_NORMAL.
           */
          Workaround.AF_REGION_FLIPPED
      else Workaround.AF_REGION_NORMAL

  /**
   * Every once() source shares VARIANT, root and this component; only the index differs.
   */
  private fun once(index: Int) = SingleCheck.of(CredentialBridge(index, VARIANT, root, this))

  private companion object {
    // Passed to every bridge this class creates, displaySizesSource included.
    const val VARIANT = 7
  }
}
