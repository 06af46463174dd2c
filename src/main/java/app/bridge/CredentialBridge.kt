/*
 * Packs several unrelated jobs into one class. The constructor fixes a variant and fills three
 * shared fields, and each method reinterprets those fields for its own job. The jobs are
 * credential create, get, prepare and clear calls; dependency providers whose get() switches on
 * variant and index to build camera controller, graph and use-case objects; gradient or selector
 * color inflation; a handler-thread worker; a growable name/value array; and lifecycle-helper
 * bookkeeping. Each method casts the shared fields to the types its own constructor stored, so
 * callers must only invoke methods that match the constructor they used. For credentials, the
 * token counts prepare and clear calls so that stale prepare results are dropped.
 */
package app.bridge

import adapter.CameraConfigAdapter
import adapter.CameraControlImpl
import adapter.CameraControlState
import adapter.CameraInfoImpl
import adapter.CameraStateAdapter
import adapter.EncoderProfilesAdapter
import adapter.SessionProcessorHolder
import adapter.TextFormat
import adapter.UseCaseCameraImpl
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Xml
import android.view.View
import androidx.camera.camera2.compat.quirk.AfRegionFlipHorizontallyQuirk
import androidx.camera.camera2.compat.quirk.CrashWhenTakingPhotoWithAutoFlashAEModeQuirk
import androidx.camera.camera2.compat.quirk.ImageCaptureFailWithAutoFlashQuirk
import androidx.camera.camera2.compat.quirk.TorchFlashRequiredFor3aUpdateQuirk
import arrays.SmallMap
import async.ChildJob
import async.ExecutorDispatcher
import async.Scope
import async.ScopeName
import async.Scopes
import base.ArgumentChecks
import base.Slots
import binding.ChannelBinding
import clock.ClockSource
import collect.EmptyValueSet
import collect.ListConversions
import collect.SetConversions
import component.CameraComponentRoot
import component.UseCaseComponent
import control.CameraProperties
import control.DisplayInfoSource
import control.EvCompControl
import control.FlashControl
import control.FocusMeteringControl
import control.LowLightControl
import control.RequestListeners
import control.SessionConfigAdapter
import control.SessionInfo
import control.State3AControl
import control.StillCaptureControl
import control.TorchControl
import control.UseCaseManagerImpl
import control.UseCaseThreads
import control.VideoUsageControl
import control.ZoomCompat
import credentialerrors.ClearStateException
import credentialerrors.CreateCanceledException
import credentialerrors.CreateException
import credentialerrors.GetCanceledException
import credentialerrors.GetException
import credentialerrors.NoCredentialException
import credentials.ClearStateRequest
import credentials.CreationRequest
import credentials.CreationResponse
import credentials.PasskeyCreationRequest
import credentials.PasskeyCreationResponse
import credentials.PasskeyRetrievalOption
import credentials.PasswordCreationRequest
import credentials.PasswordCreationResponse
import credentials.PasswordRetrievalOption
import credentials.PreparedRetrieval
import credentials.RetrievalRequest
import credentials.StoredPasskey
import credentials.StoredPassword
import credman.CredentialClient
import diagnostics.Diagnostics
import display.DisplaySizes
import failures.Failures
import frames.FrameBuffers
import frames.FrameCapture
import frames.FrameCounter
import frames.FrameDistributor
import frames.FrameRequests
import frames.MetadataLoader
import graph.BasicSessionFactory
import graph.CameraController
import graph.CameraDeviceWrapper
import graph.CameraMetadataImpl
import graph.ConfigSessionFactory
import graph.ExtensionSessionFactory
import graph.GraphRegistry
import graph.SessionFactory
import graph.SessionProcessor
import graph.StandardSessionFactory
import guard.CriticalBlock
import helpers.Capacity
import helpers.Contexts
import helpers.CredentialValue
import helpers.LogSettings
import helpers.Nullness
import hints.HintSet
import holders.MultiHolder
import inject.InstanceSource
import inject.SingleCheck
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import lifecycle.ConnectionHelper
import looper.LooperHandler
import messages.CreateRequestMessage
import messages.CreateResultMessage
import messages.CredentialError
import messages.CredentialKind
import messages.ErrorDetails
import messages.GetRequestMessage
import messages.GetResultMessage
import messages.PrepareResultMessage
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import params.ZoomRatioControl
import pipe.CameraAccessBlockedException
import pipe.CameraDevices
import pipe.CameraGraphConfig
import pipe.CameraMetadata
import pipe.GraphListener
import pipe.GraphScope
import quirks.CameraQuirks
import quirks.DeviceQuirks
import resinflate.ColorStateListReader
import resinflate.TypedArrays
import runnables.DeferredRunnable
import scopes.ContextScope
import services.AvailabilityVersion
import services.ConnectionOutcome
import services.FeatureValue
import services.OwnerSlot
import stream.CameraGraphImpl
import stream.GraphProcessor
import stream.GraphSession
import stream.ProcessorState
import stream.SessionListener
import stream.StreamGraph
import stream.StreamSurfaces
import styleable.GradientStyleable
import threads.TimeSource
import transport.EventContext
import tuning.EvCompensation
import tuning.OutputSizes
import tuning.ZoomRange
import upload.RetryTask
import usecase.ExecutorHolder
import worker.DatabaseTask
import worker.WorkerPool
import workarounds.OutputSizeCorrector
import workarounds.Workaround
import builders.ListCollector

/**
 * Shared implementation whose behaviour depends on [variant]: credential manager calls,
 * dependency providers, complex color inflation, a handler-thread worker pool and
 * lifecycle helper bookkeeping.
 */
class CredentialBridge : InstanceSource<Any?>, CriticalBlock<Any?>, WorkerPool {

  /**
   * Set once by the constructor and never changed. get() branches on it: 0 builds controller
   * objects, 1 builds graph objects, and any other value builds use-case objects. The other
   * methods do not check it and simply assume the variant their constructor set.
   */
  @JvmField val variant: Int
  /**
   * Overloaded integer whose meaning depends on the role. It is the object index for get(), the
   * prepare/clear generation for credentials, and the lowest loggable level for the tag
   * constructor. It is also the pair count for put(), the thread priority for start(), the view id
   * for content sensitivity, the attempt number for execute(), and the restored flag for lifecycle
   * helpers.
   */
  @JvmField var getRequestToken: Int = 0
  /**
   * Main object of the active role: a credential client, an app or root component, a handler
   * thread, a tag string, a color array, a shader, a flat entry array, or the helper map. Each
   * method casts it to the type its own role stored, so a wrong role fails with a cast error.
   */
  @JvmField var delegate: Any? = null
  /**
   * Second slot of the active role. It holds the pending prepared retrieval for credentials, the
   * Handler bound to the worker thread, the log prefix, the gradient offsets, a ColorStateList,
   * the owning component for providers, or the last restored Bundle. Credential methods clear it
   * to show that nothing is prepared.
   */
  @JvmField var preparedGetCredentialHandle: Any? = null

  /**
   * Logging role (variant 2): stores the tag in delegate and a bracketed prefix in the handle,
   * then records the lowest log level the platform reports as enabled for that tag.
   */
  constructor(tag: String, prefixes: Array<String>) {
    variant = 2
    val length = prefixes.size
    val prefix: String
    // With no prefixes nothing is prepended, so the brackets and trailing space appear only when
    // at least one prefix was given.
    if (length == 0) {
      prefix = ""
    } else {
      val builder = StringBuilder()
      builder.append('[')
      for (index in 0 until length) {
        val part = prefixes[index]
        // A comma goes in only once something follows the opening bracket. Prefixes "a" and "b"
        // therefore give "[a,b] ", and a single "a" gives "[a] ".
        if (builder.length > 1) {
          builder.append(",")
        }
        builder.append(part)
      }
      prefix = builder.append("] ").toString()
    }
    preparedGetCredentialHandle = prefix
    delegate = tag
    // The 23-character tag ceiling is checked here, after both fields have been assigned, and the
    // tag is reported in the message when it is too long.
    ArgumentChecks.check(tag.length <= 23, "tag \"%s\" is longer than the %d character maximum", tag, 23)
    // Lowest loggable level between VERBOSE (2) and ASSERT (7).
    var level = Log.VERBOSE
    // Scans upward from VERBOSE and stops at the first enabled level. If only WARN (5) and above
    // are enabled, the stored level is 5. If none is enabled, the loop ends at 8, one past ASSERT.
    while (level <= Log.ASSERT && !Log.isLoggable(delegate as String, level)) {
      level++
    }
    getRequestToken = level
  }

  /**
   * General four-slot constructor. Dependency providers use it with variant 0 or 1, an index, the
   * app component and the owning component. Color results use it with variant 8. The retry task,
   * the context and the attempt fill the same slots for execute().
   */
  constructor(index: Int, variant: Int, first: Any?, second: Any?) {
    this.variant = variant
    delegate = first
    preparedGetCredentialHandle = second
    getRequestToken = index
  }

  /**
   * The byte argument only selects this overload. Variant 10 gets a synchronized map, which the
   * lifecycle-helper methods use as their registry. Every other variant gets an eight-slot array
   * that put() fills as name/value pairs. Both start with a count of zero.
   */
  constructor(variant: Int, marker: Byte) {
    this.variant = variant
    when (variant) {
      10 -> {
        delegate = Collections.synchronizedMap(SmallMap<Any?, Any?>(0))
        getRequestToken = 0
      }
      else -> {
        delegate = arrayOfNulls<Any>(8)
        getRequestToken = 0
      }
    }
  }

  /**
   * Credential role (variant 11): wraps a client built from the context. The token starts at 0 and
   * no prepared handle exists until prepareGetCredential succeeds.
   */
  constructor(context: Context) {
    variant = 11
    delegate = CredentialClient(context, 3)
  }

  /**
   * Gradient-stop role (variant 3): keeps parallel color and offset arrays and validates them
   * immediately. On a length mismatch, an empty color array, or offsets that are not increasing,
   * it reports through Diagnostics and then throws NullPointerException.
   */
  constructor(colors: IntArray, offsets: FloatArray, index: Int) {
    variant = 3
    delegate = colors
    preparedGetCredentialHandle = offsets
    getRequestToken = index
    if (colors.size != offsets.size) {
      Diagnostics.report("colors and startPoints should be same length")
      throw NullPointerException()
    }
    if (colors.size == 0) {
      Diagnostics.report("No colors have been defined")
      throw NullPointerException()
    }
    val length = offsets.size
    // Offsets must rise strictly. {0.0, 0.5, 1.0} passes, but {0.0, 0.5, 0.5} fails at index 2,
    // because equal neighbours fail the > comparison; a NaN offset also fails it. A single-stop
    // array skips the loop.
    for (position in 1 until length) {
      if (!(offsets[position] > offsets[position - 1])) {
        Diagnostics.report("startPoints should be in increasing order")
        throw NullPointerException()
      }
    }
  }

  /**
   * Variant 5 writes itself into the slot's owner field during construction. From then on, the
   * slot and this object refer to each other.
   */
  constructor(index: Int, binding: ChannelBinding, owner: OwnerSlot) {
    variant = 5
    delegate = binding
    getRequestToken = index
    preparedGetCredentialHandle = owner
    owner.owner = this
  }

  /**
   * Variant 6 carries only an index; delegate and handle stay null until a method assigns them.
   */
  constructor(index: Int) {
    variant = 6
    getRequestToken = index
  }

  companion object {
    @JvmStatic
    fun createCredentialRequest(request: CreateRequestMessage): CreationRequest {
      val preferImmediatelyAvailable = request.preferImmediatelyAvailable
      return when (request.type) {
        CredentialKind.PASSWORD -> {
          val username =
              request.id
                  ?: throw CredentialError(
                      "INVALID_REQUEST",
                      "id is required to create a password credential",
                      null,
                  )
          val password =
              request.password
                  ?: throw CredentialError(
                      "INVALID_REQUEST",
                      "password is required to create a password credential",
                      null,
                  )
          // The message id becomes the username. The origin is passed through unchanged for both
          // password and passkey requests.
          PasswordCreationRequest(
              username,
              password,
              request.origin,
              preferImmediatelyAvailable ?: false,
              request.autoSelectAllowed ?: false,
          )
        }

        CredentialKind.PUBLIC_KEY -> {
          val requestJson =
              request.requestJson
                  ?: throw CredentialError(
                      "INVALID_REQUEST",
                      "requestJson is required to create a passkey",
                      null,
                  )
          // Unlike the password branch, a passkey request carries the client data hash and has no
          // auto-select flag.
          PasskeyCreationRequest(
              requestJson,
              request.clientDataHash,
              preferImmediatelyAvailable ?: false,
              request.origin,
          )
        }

        CredentialKind.UNKNOWN ->
            throw CredentialError(
                "INVALID_REQUEST",
                "Unsupported credential type",
                null,
            )
      }
    }

    @JvmStatic
    fun buildGetRequest(request: GetRequestMessage): RetrievalRequest {
      val credentialOptions = ArrayList<Any>()
      request.passwordOption?.let { passwordOption ->
        val noProviders = EmptyValueSet.INSTANCE
        // A null allowed-id list maps to the shared empty set instead of failing. A non-null list
        // is converted to a set, so repeated ids collapse to one.
        val allowedUserIds: Set<String> =
            passwordOption.allowedUserIds?.let { SetConversions.toSet(it) } ?: noProviders

        // The allowed ids are copied into two separate Bundles built from the same data, so the
        // two bundle arguments never share an instance. The empty set is reused as the provider
        // filter.
        credentialOptions += PasswordRetrievalOption(
            "android.credentials.TYPE_PASSWORD_CREDENTIAL",
            Bundle().apply {
              putStringArrayList(
                  "androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS",
                  ArrayList(allowedUserIds),
              )
            },
            Bundle().apply {
              putStringArrayList(
                  "androidx.credentials.BUNDLE_KEY_ALLOWED_USER_IDS",
                  ArrayList(allowedUserIds),
              )
            },
            passwordOption.autoSelectAllowed ?: false,
            noProviders,
            1000,
        )
      }
      // A null passkey list counts as empty. A message with only a password option still succeeds,
      // while one with neither a password option nor passkeys reaches the error below.
      request.passkeyOptions.orEmpty().forEach { publicKeyOption ->
        credentialOptions += PasskeyRetrievalOption(
            publicKeyOption.clientDataHash,
            publicKeyOption.requestJson,
        )
      }
      if (credentialOptions.isEmpty()) {
        throw CredentialError(
            "INVALID_REQUEST",
            "At least one credential option must be provided.",
            null,
        )
      }
      // The options keep insertion order: the password option first, then passkeys in message
      // order. An absent preferIdentityDocUi becomes false.
      return RetrievalRequest(
          credentialOptions,
          request.origin,
          request.preferIdentityDocUi ?: false,
      )
    }

    @JvmStatic
    fun newCredentialException(type: String, message: String): CredentialError =
        CredentialError(
            type,
            message,
            ErrorDetails(null),
        )

    @JvmStatic
    @Throws(IOException::class, XmlPullParserException::class)
    fun createFromXml(resources: Resources, id: Int, theme: Resources.Theme?): CredentialBridge {
      val xml: XmlPullParser = resources.getXml(id)
      val attributes = Xml.asAttributeSet(xml)
      var next: Int
      // Skips events until START_TAG (2) or END_DOCUMENT (1), so a leading declaration, comments
      // or whitespace are ignored. If the document ends before any element, the check below fails
      // with "No start tag found".
      do {
        next = xml.next()
      } while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT)
      if (next != XmlPullParser.START_TAG) {
        throw XmlPullParserException("No start tag found")
      }
      val name = xml.name
      if (name != "gradient") {
        if (name != "selector") {
          throw XmlPullParserException(xml.positionDescription + ": unsupported complex color tag " + name)
        }
        val list = ColorStateListReader.read(resources, xml, attributes, theme)
        // For a selector, the default color goes into the token slot and the list into the handle.
        // Delegate stays null, which lets isStateful() consult the list.
        return CredentialBridge(list.defaultColor, 8, null, list)
      }
      val tagName = xml.name
      if (tagName != "gradient") {
        throw XmlPullParserException(xml.positionDescription + ": invalid gradient color tag " + tagName)
      }
      // Each attribute is taken from the typed array only when the raw XML names it. Otherwise it
      // stays 0, or 0.0f, regardless of what the typed array could supply.
      val array = TypedArrays.obtain(resources, theme, attributes, GradientStyleable.GRADIENT)
      val startX =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "startX") != null)
              array.getFloat(8, 0.0f) else 0.0f
      val startY =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "startY") != null)
              array.getFloat(9, 0.0f) else 0.0f
      val endX =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "endX") != null)
              array.getFloat(10, 0.0f) else 0.0f
      val endY =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "endY") != null)
              array.getFloat(11, 0.0f) else 0.0f
      val centerX =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "centerX") != null)
              array.getFloat(3, 0.0f) else 0.0f
      val centerY =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "centerY") != null)
              array.getFloat(4, 0.0f) else 0.0f
      val gradientType =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "type") != null)
              array.getInt(2, 0) else 0
      val startColor =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "startColor") != null)
              array.getColor(0, 0) else 0
      // Presence of centerColor is tracked separately because 0 is itself a valid color value and
      // cannot signal absence.
      val hasCenterColor =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "centerColor") != null) 1 else 0
      val centerColor =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "centerColor") != null)
              array.getColor(7, 0) else 0
      val endColor =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "endColor") != null)
              array.getColor(1, 0) else 0
      val tileMode =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "tileMode") != null)
              array.getInt(6, 0) else 0
      val radius =
          if (xml.getAttributeValue("http://schemas.android.com/apk/res/android", "gradientRadius") != null)
              array.getFloat(5, 0.0f) else 0.0f
      // The gradient's typed array is recycled before the item loop obtains a new one for each
      // <item>.
      array.recycle()
      // Items are accepted only one level below <gradient>. With <gradient> at depth 1 and items
      // at depth 2, the closing </gradient> has depth 1 < 2 and ends the loop; END_DOCUMENT also
      // ends it.
      val itemDepth = xml.depth + 1
      val offsets = ArrayList<Float>(20)
      val colors = ArrayList<Int>(20)
      while (true) {
        val event = xml.next()
        if (event == XmlPullParser.END_DOCUMENT) {
          break
        }
        val depth = xml.depth
        if (depth < itemDepth && event == XmlPullParser.END_TAG) {
          break
        }
        // The attribute set follows the parser's current position, so each <item> is read from its
        // own attributes. Other elements are passed over, and an <item> lacking either color or
        // offset aborts the parse.
        if (event == XmlPullParser.START_TAG && depth <= itemDepth && xml.name == "item") {
          val itemArray = TypedArrays.obtain(resources, theme, attributes, GradientStyleable.GRADIENT_ITEM)
          val hasColor = itemArray.hasValue(0)
          val hasOffset = itemArray.hasValue(1)
          if (!hasColor || !hasOffset) {
            throw XmlPullParserException(
                xml.positionDescription +
                    ": <item> tag requires a 'color' attribute and a 'offset' attribute!")
          }
          val itemColor = itemArray.getColor(0, 0)
          val offset = itemArray.getFloat(1, 0.0f)
          itemArray.recycle()
          colors.add(itemColor)
          offsets.add(offset)
        }
      }
      // Explicit items take priority over the start, center and end attributes. Without items,
      // three colors are used only when centerColor was present; otherwise start and end alone.
      // For example, start red and end blue with no center give a two-color gradient.
      var stops: MultiHolder? = if (colors.size > 0) MultiHolder(colors, offsets) else null
      if (stops == null) {
        stops =
            if (hasCenterColor != 0) MultiHolder(startColor, centerColor, endColor)
            else MultiHolder(startColor, endColor)
      }
      val shader: Shader
      // Type 1 selects a radial gradient, 2 a sweep gradient, and any other value a linear one.
      // Tile mode 1 maps to REPEAT, 2 to MIRROR, and anything else to CLAMP; sweep gradients take
      // no tile mode.
      if (gradientType != GradientDrawable.RADIAL_GRADIENT) {
        shader =
            if (gradientType != GradientDrawable.SWEEP_GRADIENT)
                LinearGradient(
                    startX, startY, endX, endY, stops.primary as IntArray, stops.secondary as FloatArray,
                    if (tileMode != 1) (if (tileMode != 2) Shader.TileMode.CLAMP else Shader.TileMode.MIRROR)
                    else Shader.TileMode.REPEAT)
            else SweepGradient(centerX, centerY, stops.primary as IntArray, stops.secondary as FloatArray)
      } else {
        // A radial gradient needs a positive radius. A missing gradientRadius reads as 0.0f and is
        // rejected here, before any shader is built.
        if (radius <= 0.0f) {
          throw XmlPullParserException("<gradient> tag requires 'gradientRadius' attribute with radial type")
        }
        shader =
            RadialGradient(
                centerX, centerY, radius, stops.primary as IntArray, stops.secondary as FloatArray,
                if (tileMode != 1) (if (tileMode != 2) Shader.TileMode.CLAMP else Shader.TileMode.MIRROR)
                else Shader.TileMode.REPEAT)
      }
      // A shader result stores 0 as its index and no color list, so isStateful() returns false for
      // it.
      return CredentialBridge(0, 8, shader, null)
    }

    @JvmStatic
    fun checkApiLevel(feature: String) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        throw CredentialError(
            "UNSUPPORTED",
            "$feature requires Android 14 (API 34) or higher.",
            null,
        )
      }
    }

    @JvmStatic
    fun toCreateResponse(response: CreationResponse): CreateResultMessage {
      return when (response) {
        is PasskeyCreationResponse -> CreateResultMessage(
            type = CredentialKind.PUBLIC_KEY,
            responseJson = response.registrationResponseJson,
        )

        is PasswordCreationResponse -> CreateResultMessage(
            type = CredentialKind.PASSWORD,
            responseJson = null,
        )

        else -> CreateResultMessage(type = CredentialKind.UNKNOWN, responseJson = null)
      }
    }

    @JvmStatic
    fun toGetResponse(response: CredentialValue): GetResultMessage {
      return when (response) {
        is StoredPassword -> GetResultMessage(
            type = CredentialKind.PASSWORD,
            username = response.id,
            password = response.password,
        )

        is StoredPasskey -> GetResultMessage(
            type = CredentialKind.PUBLIC_KEY,
            requestJson = response.authenticationResponseJson,
        )

        else -> GetResultMessage(type = CredentialKind.UNKNOWN)
      }
    }
  }

  /**
   * Stops the worker thread created by start() and clears both slots. A second quit() finds
   * delegate null and does nothing. post() may only be used between start() and quit().
   */
  override fun quit() {
    val thread = delegate as HandlerThread?
    if (thread != null) {
      thread.quit()
      delegate = null
      preparedGetCredentialHandle = null
    }
  }

  /**
   * Hands the task's runnable to the Handler on the worker thread's looper. Tasks therefore run
   * one at a time, in the order they were posted.
   */
  override fun post(task: DatabaseTask) {
    (preparedGetCredentialHandle as Handler).post(task.runnable)
  }

  /**
   * Bumping the token and dropping the handle before the suspend call has two effects. A
   * prepareGetCredential still in flight sees a changed token and is cancelled, and a later
   * getPreparedCredential reports NO_PREPARED_CREDENTIAL.
   */
  suspend fun clearCredentialState() {
    getRequestToken++
    preparedGetCredentialHandle = null
    try {
      val helper = delegate as CredentialClient
      helper.clearState(ClearStateRequest())
    } catch (e: ClearStateException) {
      throw CredentialError(
          "CLEAR_CREDENTIAL_STATE_FAILED",
          e.message,
          e.errorType,
      )
    }
  }

  /**
   * Provider entry point: the token picks one object to build from the component stored in the
   * handle. Variant 0 uses the controller component and its Slots, variant 1 the graph component,
   * and every other variant the use-case component. An index outside a branch throws
   * AssertionError carrying that index.
   */
  override fun get(): Any? {
    when (variant) {
      0 -> {
        val cameraApp = delegate as CameraAppComponent
        val controllerComponent = preparedGetCredentialHandle as ControllerComponent
        val slots = controllerComponent.slots
        // Index 0 assembles the controller. It draws the scope, device wrapper and session factory
        // through the component's own sources, builds a new SessionProcessor from the root app's
        // providers, and reads graph objects from fixed slot positions.
        return when (val index = getRequestToken) {
          0 -> {
            val scope = (controllerComponent.scopeSource as InstanceSource<*>).get() as Scope
            val threadConfig = cameraApp.threadsSource.get()
            val backends = cameraApp.backendsSource.get()
            val config = slots.second as CameraGraphConfig
            Nullness.checkPresent(config)
            val session = slots.third as GraphSession
            val surfaces = slots.fifth as StreamSurfaces
            val deviceWrapper =
                (controllerComponent.deviceWrapperSource as InstanceSource<*>).get() as CameraDeviceWrapper
            val sessionFactory =
                (controllerComponent.sessionFactorySource as InstanceSource<*>).get() as SessionFactory
            val rootApp = controllerComponent.appComponent
            val rootThreads = rootApp.threadsSource.get()
            val processorConfig = slots.second as CameraGraphConfig
            Nullness.checkPresent(processorConfig)
            val processorStreamGraph = slots.fourth as StreamGraph
            val rootErrorListener = rootApp.errorListenerSource.get()
            val rootBackends = rootApp.backendsSource.get()
            val processor =
                SessionProcessor(rootThreads, processorConfig, processorStreamGraph, rootErrorListener, rootBackends)
            val deviceCloser = cameraApp.deviceCloserSource.get()
            val sessionConfig = cameraApp.sessionConfigSource.get()
            val errorListener = cameraApp.errorListenerSource.get()
            val deviceCache = cameraApp.deviceCacheSource.get()
            val graphScope = slots.first as GraphScope
            val registry = slots.sixth as GraphRegistry
            val streamGraph = slots.fourth as StreamGraph
            val support = cameraApp.controllerSupportSource.get()
            CameraController(
                scope, threadConfig, backends, config, session, surfaces, deviceWrapper, sessionFactory,
                processor, deviceCloser, sessionConfig, errorListener, deviceCache, graphScope, registry,
                streamGraph, support)
          }
          // Index 1 makes a coroutine scope by combining a child job of the app's parent task, the
          // threads' dispatcher and a controller scope name.
          1 -> {
            val threadConfig = cameraApp.threadsSource.get()
            val parent = cameraApp.parentTaskSource.get()
            Scopes.create(
                Contexts.combine(
                    ChildJob(parent),
                    Contexts.combine(threadConfig.dispatcher, ScopeName("CXCP-Camera2Controller"))))
          }
          // Index 2 wraps the device for the camera id named in the config; the config must be
          // present or Nullness.checkPresent fails.
          2 -> {
            val deviceProvider = cameraApp.deviceProvider
            val threadConfig = cameraApp.threadsSource.get()
            val config = slots.second as CameraGraphConfig
            Nullness.checkPresent(config)
            val parent = cameraApp.parentTaskSource.get()
            val cameraId = config.cameraId
            CameraDeviceWrapper(deviceProvider, threadConfig, cameraId, parent)
          }
          // Chooses a session factory. Mode 2 uses the extension factory on API 31 and later;
          // otherwise Failures.illegalState is called and null is the fallback. On API 28 and
          // later, any other mode uses the config factory. Below 28, mode 1 uses the basic factory
          // and the rest the alternate one, so mode 0 on API 26 gives index 6.
          3 -> {
            val basicFactory = controllerComponent.basicFactory
            val alternateFactory = controllerComponent.alternateFactory
            val configFactory = controllerComponent.configFactory
            val extensionFactory = controllerComponent.extensionFactory
            val config = slots.second as CameraGraphConfig
            Nullness.checkPresent(config)
            val sessionMode = config.sessionMode
            if (sessionMode == 2) {
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                extensionFactory.get() as SessionFactory
              } else {
                Failures.illegalState("Cannot use Extension sessions below Android S")
                null
              }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              configFactory.get() as SessionFactory
            } else if (sessionMode == 1) {
              basicFactory.get() as SessionFactory
            } else {
              alternateFactory.get() as SessionFactory
            }
          }
          // Indexes 4 and 6 build the same factory type from the same inputs and differ only in
          // the final flag: 0 here, 1 for index 6.
          4 -> {
            val threadConfig = cameraApp.threadsSource.get()
            val streamGraph = slots.fourth as StreamGraph
            val config = slots.second as CameraGraphConfig
            Nullness.checkPresent(config)
            StandardSessionFactory(threadConfig, streamGraph, config, 0)
          }
          5 -> {
            val streamGraph = slots.fourth as StreamGraph
            val threadConfig = cameraApp.threadsSource.get()
            BasicSessionFactory(streamGraph, threadConfig)
          }
          6 -> {
            val threadConfig = cameraApp.threadsSource.get()
            val streamGraph = slots.fourth as StreamGraph
            val config = slots.second as CameraGraphConfig
            Nullness.checkPresent(config)
            StandardSessionFactory(threadConfig, streamGraph, config, 1)
          }
          7 -> {
            val threadConfig = cameraApp.threadsSource.get()
            val config = slots.second as CameraGraphConfig
            Nullness.checkPresent(config)
            val streamGraph = slots.fourth as StreamGraph
            ConfigSessionFactory(threadConfig, config, streamGraph)
          }
          8 -> {
            val threadConfig = cameraApp.threadsSource.get()
            val config = slots.second as CameraGraphConfig
            Nullness.checkPresent(config)
            val streamGraph = slots.fourth as StreamGraph
            val opener = cameraApp.deviceOpenerSource.get()
            val backends = cameraApp.backendsSource.get()
            ExtensionSessionFactory(threadConfig, config, streamGraph, opener, backends)
          }
          else -> throw AssertionError(index)
        }
      }
      // Graph branch: delegate is the app component and the handle is the graph component, whose
      // sources supply the other graph objects.
      1 -> {
        return when (val index = getRequestToken) {
          // Index 0 assembles the graph object from the graph component's sources, the controller
          // and the app's surface manager. Every source it reads must already be resolvable.
          0 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val config = graphComponent.graphModule.config
            Nullness.checkPresent(config)
            val metadata = graphComponent.metadataSource.get() as CameraMetadata
            val session = graphComponent.sessionSource.get() as GraphSession
            val sameSession = graphComponent.sessionSource.get() as GraphSession
            val streamGraph = graphComponent.streamGraphSource.get() as StreamGraph
            val surfaces = graphComponent.surfacesSource.get() as StreamSurfaces
            val controller = graphComponent.controllerLazy.get() as CameraController
            val distributor = graphComponent.distributorSource.get() as FrameDistributor
            val counter = graphComponent.frameCounterSource.get() as FrameCounter
            val surfaceManager =
                (delegate as CameraAppComponent).surfaceManagerSource.get()
            val graphScope = graphComponent.graphModule.scope
            val capture = graphComponent.captureSource.get() as FrameCapture
            val requests = graphComponent.requestsSource.get() as FrameRequests
            val buffers = graphComponent.buffersSource.get() as FrameBuffers
            val scope = graphComponent.scopeSource.get() as Scope
            val processor = graphComponent.processorSource.get() as GraphProcessor
            CameraGraphImpl(
                config, metadata, session, sameSession, streamGraph, surfaces, controller, distributor,
                counter, surfaceManager, graphScope, capture, requests, buffers, scope, processor)
          }
          // Index 1 obtains camera metadata by asking the registry's camera source for the
          // config's camera id.
          1 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val config = graphComponent.graphModule.config
            Nullness.checkPresent(config)
            val registry = graphComponent.registrySource.get()
            val cameraId = config.cameraId
            registry.cameraSource.awaitMetadata(cameraId)
          }
          // Index 2 returns the app's current frame settings. It fails through
          // Nullness.checkPresent when the graph config or the current value is absent.
          2 -> {
            val cameraApp = delegate as CameraAppComponent
            val settings = cameraApp.frameSettingsSource.get()
            Nullness.checkPresent(
                (preparedGetCredentialHandle as GraphComponent).graphModule.config)
            val defaults = (delegate as CameraAppComponent).graphDefaultsSource.get()
            val current = settings.current
            Nullness.checkPresent(current)
            current
          }
          // Index 3 builds the session from the app's threads and error listener plus the graph's
          // scope, config, listener and listener list.
          3 -> {
            val threadConfig = (delegate as CameraAppComponent).threadsSource.get()
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val module = graphComponent.graphModule
            val graphScope = module.scope
            val config = module.config
            Nullness.checkPresent(config)
            val listener = graphComponent.listenerSource.get() as SessionListener
            val listeners = graphComponent.listenersSource.get() as List<*>
            val errorListener = (delegate as CameraAppComponent).errorListenerSource.get()
            GraphSession(threadConfig, graphScope, config, listener, listeners, errorListener)
          }
          4 -> SessionListener()
          // Index 5 builds the listener list in order: the session listener and the frame
          // distributor come first, followed by the config's default listeners.
          5 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val config = graphComponent.graphModule.config
            Nullness.checkPresent(config)
            val listener = graphComponent.listenerSource.get() as SessionListener
            val distributor = graphComponent.distributorSource.get() as FrameDistributor
            val listeners = ListConversions.arrayListOf(arrayOf<GraphListener>())
            listeners.add(listener)
            listeners.add(distributor)
            listeners.addAll(config.defaultListeners)
            listeners
          }
          6 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val streamGraph = graphComponent.streamGraphSource.get() as StreamGraph
            val counter = graphComponent.frameCounterSource.get() as FrameCounter
            val metadata = graphComponent.metadataSource.get() as CameraMetadata
            val timeSource = graphComponent.clockSource.get() as TimeSource
            val key = CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE
            val timestampSource = (metadata as CameraMetadataImpl).get(key)
            FrameDistributor(streamGraph, counter)
          }
          // Index 7 builds the stream graph with a new ClockSource and the controller handle
          // itself, not a resolved controller.
          7 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val metadata = graphComponent.metadataSource.get() as CameraMetadata
            val config = graphComponent.graphModule.config
            Nullness.checkPresent(config)
            val cameraApp = delegate as CameraAppComponent
            cameraApp.threadsSource.get()
            val clock = ClockSource(9)
            val controllerLazy = graphComponent.controllerLazy
            StreamGraph(metadata, config, clock, controllerLazy)
          }
          // Index 8 builds a controller sub-component. Graph objects go into a fresh Slots at the
          // positions the variant-0 cases read: first scope, second config, third session, fourth
          // stream graph, fifth surfaces, sixth registry. The sub-component then gets its
          // providers, and the controller is resolved and registered.
          8 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val module = graphComponent.graphModule
            val graphScope = module.scope
            val config = module.config
            Nullness.checkPresent(config)
            val registry = graphComponent.registrySource.get()
            val defaults = (delegate as CameraAppComponent).graphDefaultsSource.get()
            val session = graphComponent.sessionSource.get() as GraphSession
            val streamGraph = graphComponent.streamGraphSource.get() as StreamGraph
            val surfaces = graphComponent.surfacesSource.get() as StreamSurfaces
            val factory = registry.componentFactory
            val slots = Slots()
            slots.first = graphScope
            slots.second = config
            slots.third = session
            slots.fourth = streamGraph
            slots.fifth = surfaces
            slots.sixth = registry
            val rootApp = factory.root as CameraAppComponent
            val controllerComponent = ControllerComponent()
            controllerComponent.appComponent = rootApp
            controllerComponent.slots = slots
            // Each provider is a variant-0 bridge whose index selects its case above: 1 scope, 2
            // device wrapper, 3 factory choice, 4 to 8 individual factories, 0 controller. Only
            // the scope, device wrapper, factory choice and controller are wrapped by SingleCheck;
            // the five factory bridges are stored bare.
            controllerComponent.scopeSource = SingleCheck.of(CredentialBridge(1, 0, rootApp, controllerComponent))
            controllerComponent.deviceWrapperSource =
                SingleCheck.of(CredentialBridge(2, 0, rootApp, controllerComponent))
            controllerComponent.standardFactory = CredentialBridge(4, 0, rootApp, controllerComponent)
            controllerComponent.basicFactory = CredentialBridge(5, 0, rootApp, controllerComponent)
            controllerComponent.alternateFactory = CredentialBridge(6, 0, rootApp, controllerComponent)
            controllerComponent.configFactory = CredentialBridge(7, 0, rootApp, controllerComponent)
            controllerComponent.extensionFactory = CredentialBridge(8, 0, rootApp, controllerComponent)
            controllerComponent.sessionFactorySource =
                SingleCheck.of(CredentialBridge(3, 0, rootApp, controllerComponent))
            controllerComponent.controllerSource =
                SingleCheck.of(CredentialBridge(0, 0, rootApp, controllerComponent))
            // The controller is resolved only after every provider field is assigned, because case
            // 0 reads those fields while constructing it.
            val controller =
                (controllerComponent.controllerSource as InstanceSource<*>).get() as CameraController
            // Adding under registry.lock keeps the controllers list consistent with other code
            // that synchronizes on the same lock.
            synchronized(registry.lock) {
              registry.controllers.add(controller)
            }
            Nullness.checkPresent(controller)
            controller
          }
          // Index 9 builds the stream surfaces from the stream graph, the controller handle, the
          // app's session config and the graph's event source.
          9 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val streamGraph = graphComponent.streamGraphSource.get() as StreamGraph
            val controllerLazy = graphComponent.controllerLazy
            val sessionConfig = (delegate as CameraAppComponent).sessionConfigSource.get()
            val events = streamGraph.events
            StreamSurfaces(streamGraph, controllerLazy, sessionConfig, events)
          }
          10 -> FrameCounter()
          11 -> {
            // Measures clock read latencies; the results are not used.
            var bestNanoSpan = Long.MAX_VALUE
            var bestRealtimeSpan = Long.MAX_VALUE
            for (attempt in 0 until 3) {
              val elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
              System.currentTimeMillis()
              val span = SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos
              if (span < bestRealtimeSpan) {
                bestRealtimeSpan = span
              }
            }
            for (attempt in 0 until 3) {
              val nanoTime = System.nanoTime()
              SystemClock.elapsedRealtimeNanos()
              val nanoTimeAfter = System.nanoTime()
              val span = nanoTimeAfter - nanoTime
              if (span < bestNanoSpan) {
                val midpoint = (nanoTime + nanoTimeAfter) / 2
                bestNanoSpan = span
              }
            }
            TimeSource()
          }
          // Indexes 12 and 15 build the capture and request objects from the same buffers, session
          // and scope sources.
          12 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val buffers = graphComponent.buffersSource.get() as FrameBuffers
            val session = graphComponent.sessionSource.get() as GraphSession
            val scope = graphComponent.scopeSource.get() as Scope
            FrameCapture(buffers, session, scope)
          }
          13 -> FrameBuffers()
          // Index 14 builds the graph scope the same way index 1 of the controller branch builds
          // its scope, but under a graph scope name.
          14 -> {
            val cameraApp = delegate as CameraAppComponent
            val threadConfig = cameraApp.threadsSource.get()
            val parent = cameraApp.parentTaskSource.get()
            Scopes.create(
                Contexts.combine(
                    ChildJob(parent), Contexts.combine(threadConfig.dispatcher, ScopeName("CXCP-Graph"))))
          }
          15 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val buffers = graphComponent.buffersSource.get() as FrameBuffers
            val session = graphComponent.sessionSource.get() as GraphSession
            val scope = graphComponent.scopeSource.get() as Scope
            FrameRequests(buffers, session, scope)
          }
          // Index 16 builds the graph processor from the session, metadata, processor state and
          // session listener sources.
          16 -> {
            val graphComponent = preparedGetCredentialHandle as GraphComponent
            val session = graphComponent.sessionSource.get() as GraphSession
            val metadata = graphComponent.metadataSource.get() as CameraMetadata
            val state = graphComponent.processorStateSource.get() as ProcessorState
            val listener = graphComponent.listenerSource.get() as SessionListener
            GraphProcessor(session, metadata, state, listener)
          }
          17 -> ProcessorState()
          else -> throw AssertionError(index)
        }
      }
      else -> {
        // Use-case branch. Delegate is the root component, whose slots hold the context (first),
        // an executor holder (second), camera devices (third), a holder (fourth), a config adapter
        // (fifth) and hints (sixth). The handle is the use-case component.
        val root = delegate as CameraComponentRoot
        val component = preparedGetCredentialHandle as UseCaseComponent
        return when (val index = getRequestToken) {
          // Index 0 builds camera info from the camera id plus the manager, trackers, threads and
          // processor holder sources.
          0 -> {
            val cameraId = component.cameraId
            val managerImpl = component.managerImplSource.get() as UseCaseManagerImpl
            val captureTracker = component.captureTrackerSource.get()
            val previewTracker = component.previewTrackerSource.get()
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            val processorHolder = component.sessionProcessorHolderSource.get() as SessionProcessorHolder
            CameraInfoImpl(cameraId, managerImpl, captureTracker, previewTracker, useCaseThreads, processorHolder)
          }
          // Index 1 builds the use-case manager. Camera devices and the config adapter must be
          // present in the root slots or Nullness.checkPresent fails.
          1 -> {
            val slots = root.slots
            val devices = slots.third as CameraDevices
            Nullness.checkPresent(devices)
            val configAdapter = slots.fifth as CameraConfigAdapter
            Nullness.checkPresent(configAdapter)
            val holder = MultiHolder(12, root, component)
            val useCaseManager = component.useCaseManagerSource.get()
            val flashControl = component.flashControlSource.get() as FlashControl
            val collector = ListCollector(18)
            collector.add(component.evCompControlSource.get())
            collector.add(component.torchControlSource.get())
            collector.add(component.focusMeteringSource.get())
            collector.add(component.state3aSource.get())
            collector.add(component.lowLightSource.get())
            collector.add(component.stillCaptureSource.get())
            collector.add(component.flashControlSource.get())
            collector.add(component.videoUsageSource.get())
            collector.add(component.zoomCompatSource.get())
            val items = collector.items as ArrayList<*>
            // Collapses the nine collected controls into a set. An empty list gives the shared
            // empty set, one item a singleton, and more an unmodifiable HashSet, which drops
            // repeated instances and does not keep order.
            val controls: Set<*> =
                if (items.isEmpty()) Collections.EMPTY_SET
                else if (items.size == 1) Collections.singleton(items[0])
                else Collections.unmodifiableSet(HashSet(items))
            val zoomRatioControl = component.zoomRatioControlSource.get() as ZoomRatioControl
            val processorHolder = component.sessionProcessorHolderSource.get() as SessionProcessorHolder
            val lazyScope = component.lazyScope
            val useCaseThreadsSource = component.useCaseThreadsSource
            val captureTrackerSource = component.captureTrackerSource
            val stateRepository = component.stateRepositorySource.get()
            val properties = component.propertiesSource.get() as CameraProperties
            val hints = slots.sixth as HintSet
            val sessionConfig = component.sessionConfigSource.get() as SessionConfigAdapter
            val context = slots.first as Context
            // Display information comes from the shared source for the root's context.
            val displayInfo = DisplayInfoSource.shared.obtain(context)
            UseCaseManagerImpl(
                devices, configAdapter, holder, useCaseManager, flashControl, controls, zoomRatioControl,
                processorHolder, lazyScope, useCaseThreadsSource, captureTrackerSource, stateRepository,
                properties, hints, sessionConfig, context, displayInfo)
          }
          2 -> {
            val properties = component.propertiesSource.get() as CameraProperties
            CameraStateAdapter(properties)
          }
          3 -> {
            val cameraId = component.cameraId
            val metadata = component.metadataSource.get() as CameraMetadata
            CameraProperties(cameraId, metadata)
          }
          // Index 4 loads metadata directly through the camera manager. When access is blocked, it
          // logs (if error logging is enabled) and yields null. Index 9 accepts that null and
          // returns a null stream map.
          4 -> {
            val devices = root.slots.third as CameraDevices
            Nullness.checkPresent(devices)
            val cameraId = component.cameraId
            try {
              MetadataLoader.load(devices.manager(), cameraId.id)
            } catch (e: CameraAccessBlockedException) {
              if (LogSettings.isErrorEnabled()) {
                Log.e("CXCP", "Failed to inject camera metadata: Do Not Disturb mode is on.")
              }
              null
            }
          }
          5 -> {
            val metadata = component.metadataSource.get() as CameraMetadata
            val state3a = component.state3aSource.get() as State3AControl
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            val listeners = component.requestListenersSource.get() as RequestListeners
            FlashControl(metadata, state3a, useCaseThreads, listeners)
          }
          // Auto flash is disabled when either the device-wide crash quirk or this camera's
          // image-capture quirk is present; otherwise it is allowed.
          6 -> {
            val properties = component.propertiesSource.get() as CameraProperties
            val cameraQuirks = component.quirksSource.get() as CameraQuirks
            val imageCaptureFails = cameraQuirks.quirkSet().contains(ImageCaptureFailWithAutoFlashQuirk::class.java)
            val autoFlash =
                if (DeviceQuirks.all().find(CrashWhenTakingPhotoWithAutoFlashAEModeQuirk::class.java) != null ||
                    imageCaptureFails)
                    Workaround.AUTO_FLASH_DISABLED
                else Workaround.AUTO_FLASH_ALLOWED
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            State3AControl(properties, autoFlash, useCaseThreads)
          }
          // Index 7 builds the camera quirks from metadata and output sizes, so those sources must
          // resolve before any quirk check.
          7 -> {
            val metadata = component.metadataSource.get() as CameraMetadata
            val outputSizes = component.outputSizesSource.get() as OutputSizes
            CameraQuirks(metadata, outputSizes)
          }
          // Index 8 builds output sizes from a stream map that may be null, plus the size
          // corrector.
          8 -> {
            val map = component.streamMapSource.get() as StreamConfigurationMap?
            val corrector = component.sizeCorrectorSource.get() as OutputSizeCorrector
            OutputSizes(map, corrector)
          }
          // Index 9 reads the stream configuration map from metadata, and yields null when
          // metadata or the map is absent.
          9 -> {
            val metadata = component.metadataSource.get() as CameraMetadata
            if (metadata != null) {
              val key = CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
              metadata.get(key)
            } else {
              null
            }
          }
          10 -> {
            val metadata = component.metadataSource.get() as CameraMetadata
            val map = component.streamMapSource.get() as StreamConfigurationMap?
            OutputSizeCorrector(metadata)
          }
          // Use-case work runs on the root slots' executor, wrapped as a dispatcher and combined
          // with a new supervisor. The scope name carries the camera id, so id "0" gives
          // CXCP-UseCase-0.
          11 -> {
            val cameraId = component.cameraId
            val executor: Executor = (root.slots.second as ExecutorHolder).executor
            val dispatcher = ExecutorDispatcher(executor)
            val context: CoroutineContext = Contexts.combine(Scopes.newSupervisor(), dispatcher)
            val name = "CXCP-UseCase-" + cameraId.id
            val scope: ContextScope = Scopes.create(context.plus(ScopeName(name)))
            UseCaseThreads(scope, executor, dispatcher)
          }
          12 -> RequestListeners()
          13 -> {
            val evCompensation = component.evCompensationSource.get() as EvCompensation
            EvCompControl(evCompensation)
          }
          // Index 14 builds exposure compensation from properties, threads and request listeners;
          // index 13 wraps it in its control.
          14 -> {
            val properties = component.propertiesSource.get() as CameraProperties
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            val listeners = component.requestListenersSource.get() as RequestListeners
            EvCompensation(properties, useCaseThreads, listeners)
          }
          // The torch control needs torch-for-3A handling only when this camera's quirk set
          // contains the torch flash quirk.
          15 -> {
            val properties = component.propertiesSource.get() as CameraProperties
            val state3a = component.state3aSource.get() as State3AControl
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            val stillCapture = component.stillCaptureSource.get() as StillCaptureControl
            val cameraQuirks = component.quirksSource.get() as CameraQuirks
            val torchWorkaround =
                if (cameraQuirks.quirkSet().contains(TorchFlashRequiredFor3aUpdateQuirk::class.java))
                    Workaround.TORCH_FOR_3A_REQUIRED
                else Workaround.TORCH_FOR_3A_NOT_REQUIRED
            TorchControl(properties, state3a, useCaseThreads, stillCapture, torchWorkaround)
          }
          16 -> {
            val properties = component.propertiesSource.get() as CameraProperties
            val state3a = component.state3aSource.get() as State3AControl
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            StillCaptureControl(properties, state3a, useCaseThreads)
          }
          // The focus-metering control flips its AF regions only when this camera's quirk set
          // contains the horizontal flip quirk.
          17 -> {
            val properties = component.propertiesSource.get() as CameraProperties
            val cameraQuirks = component.quirksSource.get() as CameraQuirks
            val afWorkaround =
                if (cameraQuirks.quirkSet().contains(AfRegionFlipHorizontallyQuirk::class.java))
                    Workaround.AF_REGION_FLIPPED
                else Workaround.AF_REGION_NORMAL
            val state3a = component.state3aSource.get() as State3AControl
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            val settings = component.sessionSettings()
            FocusMeteringControl(properties, afWorkaround, state3a, useCaseThreads, settings)
          }
          // Index 18 builds low-light control on top of the torch control, so resolving it also
          // resolves the torch control's own inputs.
          18 -> {
            val torchControl = component.torchControlSource.get() as TorchControl
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            LowLightControl(torchControl, useCaseThreads)
          }
          19 -> VideoUsageControl()
          20 -> {
            val settings = component.sessionSettings()
            ZoomCompat(settings)
          }
          21 -> {
            val zoomRange = component.zoomRangeSource.get() as ZoomRange
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            val listeners = component.requestListenersSource.get() as RequestListeners
            ZoomRatioControl(zoomRange, useCaseThreads, listeners)
          }
          22 -> ZoomRange()
          23 -> SessionProcessorHolder()
          // Index 24 assembles the camera control from properties, camera id, processor holder,
          // control state, session info, focus metering, quirks, state repository, output sizes,
          // display sizes and the component holder.
          24 -> {
            val properties = component.propertiesSource.get() as CameraProperties
            val cameraId = component.cameraId
            val processorHolder = component.sessionProcessorHolderSource.get() as SessionProcessorHolder
            val controlState = component.controlStateSource.get() as CameraControlState
            val sessionInfo = component.sessionInfoSource.get() as SessionInfo
            val focusMetering = component.focusMeteringSource.get() as FocusMeteringControl
            val cameraQuirks = component.quirksSource.get() as CameraQuirks
            val stateRepository = component.stateRepositorySource.get()
            val outputSizes = component.outputSizesSource.get() as OutputSizes
            val displaySizes = component.displaySizesSource.get() as DisplaySizes
            val holder = component.holder
            CameraControlImpl(
                properties, cameraId, processorHolder, controlState, sessionInfo, focusMetering, cameraQuirks,
                stateRepository, outputSizes, displaySizes, holder)
          }
          // Index 25 groups zoom, exposure, still-capture and flash controls into one control
          // state.
          25 -> {
            val zoomCompat = component.zoomCompatSource.get() as ZoomCompat
            val evCompControl = component.evCompControlSource.get() as EvCompControl
            val stillCapture = component.stillCaptureSource.get() as StillCaptureControl
            val flashControl = component.flashControlSource.get() as FlashControl
            CameraControlState(zoomCompat, evCompControl, stillCapture, flashControl)
          }
          26 -> SessionInfo()
          // Index 27 builds encoder profiles from the camera id text and the camera's quirk set.
          27 -> {
            val cameraIdText = component.cameraIdTextSource.get() as String
            val cameraQuirks = component.quirksSource.get() as CameraQuirks
            val quirkSet = cameraQuirks.quirkSet()
            EncoderProfilesAdapter(cameraIdText, quirkSet)
          }
          // Index 28 yields the camera id string; Nullness.checkPresent fails when the id is
          // absent.
          28 -> {
            val cameraId = component.cameraId
            val id = cameraId.id
            Nullness.checkPresent(id)
            id
          }
          // Index 29 calls root.initialize() every time it is resolved, before creating display
          // sizes.
          29 -> {
            root.initialize()
            DisplaySizes()
          }
          // Index 30 builds the session config adapter. The holder in the fourth root slot must be
          // present or Nullness.checkPresent fails.
          30 -> {
            val sessionInfo = component.sessionInfoSource.get() as SessionInfo
            val listeners = component.requestListenersSource.get() as RequestListeners
            val cameraId = component.cameraId
            val cameraQuirks = component.quirksSource.get() as CameraQuirks
            val useCaseManager = component.useCaseManagerSource.get()
            val meteringCorrector = component.meteringCorrector()
            val metadata = component.metadataSource.get() as CameraMetadata
            val slots = root.slots
            val hints = slots.sixth as HintSet
            val holder = slots.fourth as MultiHolder
            Nullness.checkPresent(holder)
            SessionConfigAdapter(
                sessionInfo, listeners, cameraId, cameraQuirks, useCaseManager, meteringCorrector, metadata,
                hints, holder)
          }
          // Index 31 assembles the use-case camera from properties, each control, both managers
          // and the use-case threads.
          31 -> {
            val properties = component.propertiesSource.get() as CameraProperties
            val evCompControl = component.evCompControlSource.get() as EvCompControl
            val torchControl = component.torchControlSource.get() as TorchControl
            val focusMetering = component.focusMeteringSource.get() as FocusMeteringControl
            val lowLight = component.lowLightSource.get() as LowLightControl
            val stillCapture = component.stillCaptureSource.get() as StillCaptureControl
            val flashControl = component.flashControlSource.get() as FlashControl
            val zoomCompat = component.zoomCompatSource.get() as ZoomCompat
            val useCaseManager = component.useCaseManagerSource.get()
            val zoomRatioControl = component.zoomRatioControlSource.get() as ZoomRatioControl
            val managerImpl = component.managerImplSource.get() as UseCaseManagerImpl
            val useCaseThreads = component.useCaseThreadsSource.get() as UseCaseThreads
            val videoUsage = component.videoUsageSource.get() as VideoUsageControl
            UseCaseCameraImpl(
                properties, evCompControl, torchControl, focusMetering, lowLight, stillCapture, flashControl,
                zoomCompat, useCaseManager, zoomRatioControl, managerImpl, useCaseThreads, videoUsage)
          }
          else -> throw AssertionError(index)
        }
      }
    }
  }

  /**
   * Retry role: schedules the task again for the next attempt in the same event context, so an
   * instance built with attempt 2 schedules attempt 3. It returns null.
   */
  override fun execute(): Any? {
    val task = delegate as RetryTask
    val context = preparedGetCredentialHandle as EventContext
    val attempt = getRequestToken
    task.scheduler.schedule(context, attempt + 1, false)
    return null
  }

  /**
   * Requires a foreground activity, then builds the typed request (which may itself throw
   * INVALID_REQUEST) and calls the client in delegate. The client's cancellation is mapped to
   * CREATE_CREDENTIAL_CANCELED and any other create failure to CREATE_CREDENTIAL_FAILED.
   */
  suspend fun createCredential(activity: Activity?, request: CreateRequestMessage): CreateResultMessage {
    if (activity == null) {
      throw CredentialError(
          "NO_ACTIVITY",
          "Credential Manager requires a foreground activity.",
          null,
      )
    }

    return try {
      val client = delegate as CredentialClient
      val credentialRequest = createCredentialRequest(request)
      val response = client.create(
          activity,
          credentialRequest,
      )
      // The response type decides the result: passkey creation returns JSON, password creation
      // returns only its type.
      toCreateResponse(response)
    } catch (e: CreateCanceledException) {
      throw newCredentialException(
          "CREATE_CREDENTIAL_CANCELED",
          "User canceled create credential request.",
      )
    } catch (e: CreateException) {
      throw CredentialError(
          "CREATE_CREDENTIAL_FAILED",
          e.message,
          e.errorType(),
      )
    }
  }

  /**
   * Reads the content sensitivity of the view whose id is in the token, looked up in the activity
   * held in delegate. On API 35 and later, a missing view is reported and gives 0. Older releases
   * always return 2.
   */
  fun getContentSensitivity(): Int {
    val viewId = getRequestToken
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      val view = (delegate as Activity).findViewById<View>(viewId)
      if (view != null) {
        return view.contentSensitivity
      }
      Diagnostics.report(TextFormat.concat(viewId, "FlutterView with ID ", "not found"))
      return View.CONTENT_SENSITIVITY_AUTO
    }
    return View.CONTENT_SENSITIVITY_NOT_SENSITIVE
  }

  /**
   * Requires a foreground activity but uses the static client call. It never touches delegate, the
   * token or the prepared handle, so it can run while a prepared retrieval is pending.
   */
  suspend fun getCredential(activity: Activity?, request: GetRequestMessage): GetResultMessage {
    if (activity == null) {
      throw CredentialError(
          "NO_ACTIVITY",
          "Credential Manager requires a foreground activity.",
          null,
      )
    }
    return try {
      val credentialRequest = buildGetRequest(request)
      val response = CredentialClient.get(activity, credentialRequest)
      toGetResponse(response.credential)
    } catch (e: GetCanceledException) {
      throw newCredentialException(
          "GET_CREDENTIAL_CANCELED",
          "User canceled get credential request.",
      )
    } catch (e: NoCredentialException) {
      // A NoCredentialException with a null message gets the fixed text "No credential found".
      throw CredentialError(
          "NO_CREDENTIAL",
          e.message ?: "No credential found",
          null,
      )
    } catch (e: GetException) {
      throw CredentialError(
          "GET_CREDENTIAL_FAILED",
          e.message,
          e.errorType(),
      )
    }
  }

  /**
   * Uses up the pending prepared handle. Activity and API checks run first, and the handle is
   * cleared before the call, so each prepare allows exactly one retrieval; a second call reports
   * NO_PREPARED_CREDENTIAL.
   */
  suspend fun getPreparedCredential(activity: Activity?): GetResultMessage {
    if (activity == null) {
      throw CredentialError(
          "NO_ACTIVITY",
          "Credential Manager requires a foreground activity.",
          null,
      )
    }

    checkApiLevel("getPreparedCredential")
    val handle =
        preparedGetCredentialHandle as PreparedRetrieval?
            ?: throw CredentialError(
                "NO_PREPARED_CREDENTIAL",
                "Call prepareGetCredential before getPreparedCredential.",
                null,
            )
    // A handle without a pending handle value is still used up here, and the call then reports
    // NO_CREDENTIAL.
    val pendingIntentHandle = handle.pendingHandle
    preparedGetCredentialHandle = null
    if (pendingIntentHandle == null) {
      throw CredentialError(
          "NO_CREDENTIAL",
          "No prepared credentials available.",
          null,
      )
    }

    return try {
      val response = CredentialClient.getPrepared(activity, pendingIntentHandle)
      toGetResponse(response.credential)
    } catch (e: GetCanceledException) {
      throw newCredentialException(
          "GET_CREDENTIAL_CANCELED",
          "User canceled get credential request.",
      )
    } catch (e: NoCredentialException) {
      throw CredentialError(
          "NO_CREDENTIAL",
          e.message ?: "No credential found",
          null,
      )
    } catch (e: GetException) {
      throw CredentialError(
          "GET_CREDENTIAL_FAILED",
          e.message,
          e.errorType(),
      )
    }
  }

  /**
   * True only for a color-list result. A shader in delegate makes it false at once; a list counts
   * only when it reports itself stateful.
   */
  fun isStateful(): Boolean {
    if (delegate == null) {
      val colors = preparedGetCredentialHandle as ColorStateList?
      if (colors != null && colors.isStateful) {
        return true
      }
    }
    return false
  }

  /**
   * Takes a new generation number before the suspend call. If clearCredentialState or another
   * prepare runs meanwhile, the numbers differ afterwards and this result is discarded with
   * PREPARE_GET_CREDENTIAL_CANCELED. For example, this call takes 4, a clear raises the token to
   * 5, and 4 != 5 drops the handle.
   */
  suspend fun prepareGetCredential(request: GetRequestMessage): PrepareResultMessage {
    checkApiLevel("prepareGetCredential")

    val token = ++getRequestToken
    // The earlier handle is dropped up front, so a failed or cancelled prepare leaves nothing to
    // retrieve.
    preparedGetCredentialHandle = null
    return try {
      val client = delegate as CredentialClient
      val credentialRequest = buildGetRequest(request)
      val handle = client.prepare(credentialRequest)
      if (token != getRequestToken) {
        throw newCredentialException(
            "PREPARE_GET_CREDENTIAL_CANCELED",
            "Prepare request was replaced or cleared before it finished.",
        )
      }
      // The handle must be stored before the probes below, because they read it from the field.
      // Each probe gives null rather than failing when it is refused.
      preparedGetCredentialHandle = handle
      PrepareResultMessage(
          hasPasswordCredential = safeHasCapability("android.credentials.TYPE_PASSWORD_CREDENTIAL"),
          hasPublicKeyCredential = safeHasCapability("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"),
          hasGoogleIdCredential = safeHasAuthenticationResults(),
          hasAnyGoogleIdOption = safeIsEligibleForSharedGoogleIdToken(),
      )
    } catch (e: GetException) {
      throw CredentialError(
          "PREPARE_GET_CREDENTIAL_FAILED",
          e.message,
          e.errorType(),
      )
    }
  }

  /**
   * On API 35 and later, writes only when the value differs and invalidates the view so it
   * redraws. A missing view is reported, and older releases go through Failures.illegalState.
   */
  fun setContentSensitivity(sensitivity: Int) {
    val viewId = getRequestToken
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      val view = (delegate as Activity).findViewById<View>(viewId)
      if (view != null) {
        if (view.contentSensitivity == sensitivity) {
          return
        }
        view.contentSensitivity = sensitivity
        view.invalidate()
        return
      }
      Diagnostics.report(TextFormat.concat(viewId, "FlutterView with ID ", "not found"))
      return
    }
    Failures.illegalState(
        "isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.")
  }

  /**
   * Creates and starts a HandlerThread whose priority is the token, then binds a Handler to its
   * looper. Starting comes first because a HandlerThread has no looper before it runs. quit()
   * undoes this.
   */
  override fun start() {
    val thread = HandlerThread("Sqflite", getRequestToken)
    delegate = thread
    thread.start()
    preparedGetCredentialHandle = Handler(thread.looper)
  }

  @Suppress("UNCHECKED_CAST")
  fun put(name: String, value: FeatureValue) {
    val required = getRequestToken + 1
    val entries = delegate as Array<Any?>
    val length = entries.size
    val needed = required + required
    if (needed > length) {
      delegate = Arrays.copyOf(entries, Capacity.grow(length, needed))
    }
    val grown = delegate as Array<Any?>
    val count = getRequestToken
    val offset = count + count
    grown[offset] = name
    grown[offset + 1] = value
    getRequestToken = count + 1
  }

  @Suppress("UNCHECKED_CAST")
  fun addConnectionlessHelper(helper: ConnectionHelper) {
    val callbacks = delegate as MutableMap<Any?, Any?>
    if (callbacks.containsKey("ConnectionlessLifecycleHelper")) {
      throw IllegalArgumentException(
          "LifecycleCallback with tag ConnectionlessLifecycleHelper already added to this fragment.")
    }
    callbacks["ConnectionlessLifecycleHelper"] = helper
    if (getRequestToken > 0) {
      val mainLooper = Looper.getMainLooper()
      LooperHandler(mainLooper, 2).post(DeferredRunnable(this, helper, 25, false))
    }
  }

  /**
   * Marks the map as restored and keeps the bundle. It then gives each registered helper the
   * sub-bundle saved under its key, or null when there was no saved state. saveState writes those
   * sub-bundles.
   */
  fun restoreState(state: Bundle?) {
    getRequestToken = 1
    preparedGetCredentialHandle = state
    for ((key, value) in delegate as Map<*, *>) {
      (value as ConnectionHelper).restore(if (state != null) state.getBundle(key as String) else null)
    }
  }

  /**
   * Routes one activity result to every registered helper in turn. Each helper's pending failure
   * is either cleared and signalled to its manager, reported to the manager, or left in place.
   */
  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    for (entry in (delegate as Map<*, *>).values) {
      val helper = entry as ConnectionHelper
      val failureReference = helper.failure
      val manager = helper.manager
      val failed = failureReference.get()
      if (requestCode != 1) {
        if (requestCode == 2) {
          val status = helper.availability.check(helper.context(), AvailabilityVersion.CURRENT)
          // Request code 2 rechecks availability. Status 0 clears the failure and sends message 3
          // to the manager's handler.
          if (status == 0) {
            failureReference.set(null)
            val handler = manager.handler
            handler.sendMessage(handler.obtainMessage(3))
            continue
          }
          // A nonzero status leaves things as they are when no failure is stored, or when the
          // stored and current status are both 18. Any other mismatch falls through and reports
          // the failure.
          if (failed == null || failed.result.statusCode == 18 && status == 18) {
            continue
          }
        }
      } else {
        // Request code 1 with RESULT_OK (-1) clears the failure and sends message 3, just as a
        // zero availability status does.
        if (resultCode == Activity.RESULT_OK) {
          failureReference.set(null)
          val handler = manager.handler
          handler.sendMessage(handler.obtainMessage(3))
          continue
        }
        // RESULT_CANCELED (0) reports the stored failure as a new outcome. Its detail comes from
        // the intent extra, or 13 when the intent or extra is missing. Other result codes fall
        // through and report the failure unchanged.
        if (resultCode == Activity.RESULT_CANCELED) {
          if (failed != null) {
            var detail = 13
            if (data != null) {
              detail = data.getIntExtra("<<ResolutionFailureErrorDetail>>", 13)
            }
            val outcome = ConnectionOutcome(detail, null, failed.result.toString())
            val clientId = failed.clientId
            failureReference.set(null)
            manager.reportFailure(outcome, clientId)
          }
          continue
        }
      }
      // The fall-through path clears the reference before reporting, so the same failure is never
      // reported twice for one helper.
      if (failed != null) {
        val result = failed.result
        val clientId = failed.clientId
        failureReference.set(null)
        manager.reportFailure(result, clientId)
      }
    }
  }

  /**
   * Writes one sub-bundle per helper under its key, even when the helper has nothing pending. A
   * pending failure adds the resolving flag, client id, status code and resolution for
   * restoreState to hand back. A null bundle saves nothing.
   */
  fun saveState(bundle: Bundle?) {
    if (bundle != null) {
      for ((key, value) in delegate as Map<*, *>) {
        val state = Bundle()
        val failed = (value as ConnectionHelper).failure.get()
        if (failed != null) {
          val result = failed.result
          state.putBoolean("resolving_error", true)
          state.putInt("failed_client_id", failed.clientId)
          state.putInt("failed_status", result.statusCode)
          state.putParcelable("failed_resolution", result.resolution)
        }
        bundle.putBundle(key as String, state)
      }
    }
  }

  /**
   * Returns null instead of propagating a SecurityException, so one refused probe does not fail
   * the whole prepare.
   */
  private fun safeHasCapability(capability: String): Boolean? {
    return try {
      (preparedGetCredentialHandle as PreparedRetrieval).hasCredentialResults(capability)
    } catch (e: SecurityException) {
      null
    }
  }

  /**
   * A missing authentication-results check counts as false. Only a SecurityException turns the
   * answer into null.
   */
  private fun safeHasAuthenticationResults(): Boolean? {
    return try {
      val check = (preparedGetCredentialHandle as PreparedRetrieval).authenticationResults
      if (check != null) check.evaluate() as Boolean else false
    } catch (e: SecurityException) {
      null
    }
  }

  /**
   * Evaluates the remote-results check on the stored handle. A SecurityException gives null, like
   * the other probes.
   */
  private fun safeIsEligibleForSharedGoogleIdToken(): Boolean? {
    return try {
      (preparedGetCredentialHandle as PreparedRetrieval).remoteResults.evaluate() as Boolean
    } catch (e: SecurityException) {
      null
    }
  }
}
