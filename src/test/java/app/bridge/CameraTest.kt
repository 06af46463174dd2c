/*
 * Robolectric tests that build graph and use-case components over shadow cameras and check how
 * they are wired. camera() registers a fake camera with the shadow CameraManager; its quirky form
 * sets a front lens, legacy hardware level and a flash, which the quirk-based tests depend on.
 * Each test registers its cameras before building anything. The last test swaps in a manager
 * shadow that refuses every characteristics read.
 */
package app.bridge

import adapter.CameraControlImpl
import adapter.CameraInfoImpl
import adapter.UseCaseCameraImpl
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import component.CameraComponentRoot
import component.UseCaseComponent
import graph.ConfigSessionFactory
import graph.ExtensionSessionFactory
import graph.GraphRegistry
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import pipe.CameraGraphConfig
import pipe.CameraId
import pipe.GraphScope
import stream.CameraGraphImpl
import stream.SessionListener
import tuning.OutputSizes
import usecase.ExecutorHolder
import workarounds.Workaround.*

@RunWith(RobolectricTestRunner::class)
class CameraTest {
  // JUnit makes a new test instance per test, so each test gets a fresh app component and the
  // registry check starts from an empty list.
  private val context = RuntimeEnvironment.getApplication()
  private val app = CameraAppComponent(context)

  private fun camera(id: String, quirky: Boolean = false) {
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    if (quirky) {
      shadowOf(chars).set(LENS_FACING, LENS_FACING_FRONT)
      shadowOf(chars).set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
      shadowOf(chars).set(FLASH_INFO_AVAILABLE, true)
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, chars)
  }

  // Every graph targets camera "0", so tests vary only the session mode and the extra listeners.
  private fun graphComponent(mode: Int, vararg defaults: SessionListener) =
      GraphComponent(app, GraphModule(CameraGraphConfig(CameraId("0"), mode, defaults.toList()), GraphScope()))

  private fun useCases(id: String) = UseCaseComponent(CameraComponentRoot(context), CameraId(id))

  // Null when the scope's context carries no CoroutineName.
  private fun name(scope: kotlinx.coroutines.CoroutineScope) = scope.coroutineContext[CoroutineName]?.name

  @Test
  fun graphBuildsWithMetadataSessionAndRegisteredController() {
    camera("0", quirky = true)
    val extra = SessionListener()
    val component = graphComponent(0, extra)
    val graph = component.graphSource.get() as CameraGraphImpl
    assertEquals(LENS_FACING_FRONT, graph.metadata!!.get(LENS_FACING))
    assertSame(graph.controller, component.controllerLazy.get())
    assertEquals(listOf(graph.controller), (app.registrySource.get() as GraphRegistry).controllers)
    // The order is fixed: the session's own listener, then the distributor, then extras as given.
    assertEquals(listOf(graph.session.listener, graph.distributor, extra), graph.session.listeners)
    assertTrue(graph.controller.sessionFactory is ConfigSessionFactory)
    assertEquals("CXCP-Graph", name(graph.scope))
    assertEquals("CXCP-Camera2Controller", name(graph.controller.scope))
  }

  @Test
  fun sessionFactoryFollowsSessionMode() {
    camera("0")
    // Of the modes tried, 0 and 1 give the config factory and 2 gives the extension factory.
    val factory = { mode: Int -> (graphComponent(mode).graphSource.get() as CameraGraphImpl).controller.sessionFactory }
    assertTrue(factory(1) is ConfigSessionFactory)
    assertTrue(factory(2) is ExtensionSessionFactory)
  }

  @Test
  fun useCaseCameraInfoAndControlBuildOnTheRootExecutor() {
    camera("0")
    val component = useCases("0")
    val camera = component.cameraSource.get() as UseCaseCameraImpl
    assertSame(camera.managerImpl, (component.cameraInfoSource.get() as CameraInfoImpl).managerImpl)
    assertSame(camera.focusMetering, (component.cameraControlSource.get() as CameraControlImpl).focusMetering)
    val threads = camera.threads
    assertEquals("CXCP-UseCase-0", name(threads.scope))
    // The use-case threads reuse the root's single executor, whose factory names its thread
    // "CXCP"; the async block checks that work really runs there.
    assertSame((component.root.slots.second as ExecutorHolder).executor, threads.executor)
    assertEquals("CXCP", runBlocking { threads.scope.async { Thread.currentThread().name }.await() })
  }

  @Test
  fun workaroundsFollowTheQuirks() {
    camera("0")
    camera("1", quirky = true)
    // Camera 0 has default characteristics and camera 1 the quirky ones, so all three workarounds
    // flip together between them.
    for ((id, expected) in
        mapOf(
            "0" to listOf(AUTO_FLASH_ALLOWED, TORCH_FOR_3A_NOT_REQUIRED, AF_REGION_NORMAL),
            "1" to listOf(AUTO_FLASH_DISABLED, TORCH_FOR_3A_REQUIRED, AF_REGION_FLIPPED))) {
      // A new root and component for each id, so nothing built for one camera is reused for the
      // other.
      val camera = useCases(id).cameraSource.get() as UseCaseCameraImpl
      val torch = camera.torchControl
      assertEquals(expected, listOf(torch.state3a.autoFlash, torch.torchWorkaround, camera.focusMetering.afWorkaround))
    }
  }

  @Test
  @Config(shadows = [RefusingCameraManager::class])
  fun refusedMetadataGivesNullStreamMapAndOutputSizesStillBuild() {
    val component = useCases("0")
    // With characteristics refused, the stream map comes back null instead of throwing, and output
    // sizes still build, holding a null map.
    assertNull(component.streamMapSource.get())
    assertNull((component.outputSizesSource.get() as OutputSizes).map)
  }

  @Implements(CameraManager::class)
  class RefusingCameraManager : ShadowCameraManager() {
    /**
     * Throws CAMERA_DISABLED for every camera id.
     */
    @Implementation
    override fun getCameraCharacteristics(cameraId: String): CameraCharacteristics =
        throw CameraAccessException(CameraAccessException.CAMERA_DISABLED)
  }
}
