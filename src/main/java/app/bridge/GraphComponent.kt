package app.bridge

import base.Slots
import inject.InstanceSource
import inject.SingleCheck
import pipe.CameraGraphConfig
import pipe.GraphScope

/** A graph's configuration and lifetime scope. */
class GraphModule(val config: CameraGraphConfig, val scope: GraphScope)

/**
 * Sources of one camera graph. Each is a variant-1 bridge whose index is its graph case; all but the
 * frame settings are built once per graph.
 */
class GraphComponent(val app: CameraAppComponent, val graphModule: GraphModule) {
  val graphSource = once(0)
  val metadataSource = once(1)
  val frameSettingsSource: InstanceSource<Any?> = CredentialBridge(2, 1, app, this)
  val sessionSource = once(3)
  val listenerSource = once(4)
  val listenersSource = once(5)
  val distributorSource = once(6)
  val streamGraphSource = once(7)
  val controllerLazy = once(8)
  val surfacesSource = once(9)
  val frameCounterSource = once(10)
  val clockSource = once(11)
  val captureSource = once(12)
  val buffersSource = once(13)
  val scopeSource = once(14)
  val requestsSource = once(15)
  val processorSource = once(16)
  val processorStateSource = once(17)
  val registrySource = app.registrySource

  private fun once(index: Int) = SingleCheck.of(CredentialBridge(index, 1, app, this))
}

/** A graph's controller sources; graph case 8 assigns every field before it resolves the controller. */
class ControllerComponent {
  lateinit var appComponent: CameraAppComponent
  lateinit var slots: Slots
  lateinit var scopeSource: InstanceSource<Any?>
  lateinit var deviceWrapperSource: InstanceSource<Any?>
  lateinit var sessionFactorySource: InstanceSource<Any?>
  lateinit var controllerSource: InstanceSource<Any?>
  lateinit var standardFactory: CredentialBridge
  lateinit var basicFactory: CredentialBridge
  lateinit var alternateFactory: CredentialBridge
  lateinit var configFactory: CredentialBridge
  lateinit var extensionFactory: CredentialBridge
}
