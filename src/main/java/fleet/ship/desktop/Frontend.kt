/*
 * Sets up the desktop frontend as a stack of nested scopes. withFrontendKernel starts a follower
 * kernel, withLoadedShip parses local settings and loads the ship, and withFusApis opens the main
 * statistics channel with the AI channel inside it. withFrontend then reads its inputs from the
 * coroutine context, records statistics entities, and publishes the window manager and freeze
 * logger in kernel meta. It then loads the theme and runs the render loop inside a quit handler.
 * The remaining functions snapshot the database into a flat ShipState string map, expose window
 * test data stored in ship meta, and create the initial application entities.
 */
package fleet.ship.desktop

import androidx.compose.runtime.ProvidedValue

import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.singleton

import fleet.api.HostId
import fleet.api.UserId
import fleet.api.WorkspaceId
import fleet.common.currentWorkspace
import fleet.common.directAccessAddress
import fleet.common.workspaceId
import fleet.common.document.ScratchDocumentEntity
import fleet.common.document.title
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.topology.Filesystem
import fleet.common.topology.HostEntity
import fleet.compose.theme.text.TextMatching
import fleet.dock.api.DockExit
import fleet.dock.api.DockPaths
import fleet.dock.api.SelectedThemeState
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipScope
import fleet.dock.api.ShipState
import fleet.dock.api.ShipVersion
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.SupervisedShipParams
import fleet.dock.connectors.anonymizedMachineIdGenerator
import fleet.dock.connectors.capturedLocalSettings
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.dock.connectors.latencyReporterKey
import fleet.dock.connectors.latencyStatsKey
import fleet.dock.connectors.region.requireRegionUrlMapper
import fleet.frontend.ApplicationEntity
import fleet.frontend.FrontendEntity
import fleet.frontend.FrontendPlugin
import fleet.frontend.WindowManagerKernelKey
import fleet.frontend.connection.SupervisedShipStateEntity
import fleet.frontend.document.FrontendDocumentApiHolder
import fleet.frontend.fus.FleetWorkspaceAnalytics
import fleet.frontend.layout.bringWindowToFront
import fleet.frontend.layout.lastFocusedWindowOrNull
import fleet.frontend.layout.tabGroup
import fleet.frontend.layout.TabEntity
import fleet.frontend.navigation.fileAddress
import fleet.frontend.theme.editableThemesDirPath
import fleet.frontend.ui.QuitHandler
import fleet.frontend.ui.toMatcher
import fleet.frontend.ui.root.WindowTestData
import fleet.frontend.user.currentUserIsHost
import fleet.kernel.Kernel
import fleet.kernel.SlowChangeReporterKernelKey
import fleet.kernel.change
import fleet.kernel.kernel
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.plugins.withKernel
import fleet.kernel.rebase.FollowerKernelMiddleware
import fleet.kernel.rebase.InstructionEncoder
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.encoder
import fleet.kernel.waitFor
import fleet.net.HttpClientApi
import fleet.reporting.fus.impl.withFus
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Serialization
import fleet.ship.LocalFsd
import fleet.ship.desktop.fus.validationRuleProducer
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.use
import fleet.util.async.withCoroutineScope
import fleet.util.logging.KLoggers
import fleet.util.serialization.defaultJson

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.slf4j.MDCContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonPrimitive

import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.Trigger
import noria.ui.core.FocusNode
import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.getWindowManager
import noria.windowManagement.extensions.putQuitHandler
import noria.windowManagement.extensions.removeQuitHandler

/**
 * Internal, so the other files of this module log through it.
 */
internal object Frontend {
  val logger = KLoggers.logger(Frontend::class)
}

/**
 * Maps each TextMatching case mode to its NameUtil counterpart, builds a NameUtil matcher for the
 * filter and converts it with toMatcher. Because the when is used as an expression, it must cover
 * every mode.
 */
internal val MinusculeTextMatching: TextMatching = TextMatching { filter, caseSensitivity ->
  val matchingCaseSensitivity = when (caseSensitivity) {
    TextMatching.CaseSensitivity.FirstLetter -> NameUtil.MatchingCaseSensitivity.FIRST_LETTER
    TextMatching.CaseSensitivity.None -> NameUtil.MatchingCaseSensitivity.NONE
    TextMatching.CaseSensitivity.All -> NameUtil.MatchingCaseSensitivity.ALL
  }
  val minusculeMatcher = NameUtil.buildMatcher(filter, matchingCaseSensitivity)
  minusculeMatcher.toMatcher()
}

/**
 * Local settings are parsed in their own traced span before anything else. withLoadedShipBody then
 * runs inside a fresh child scope, so coroutines launched by body are awaited before this returns.
 */
suspend fun withLoadedShip(
  shipBundle: ShipBundle,
  serialization: Serialization,
  body: suspend CoroutineScope.() -> Unit,
) = spannedScope("withLoadedShip") {
  val localSettings = spannedScope("parse local settings") {
    parseLocalSettings()
  }

  withCoroutineScope {
    withLoadedShipBody(body, shipBundle, serialization, localSettings)
  }
}

/**
 * Wraps the serialization and encoder in a follower middleware and hands body to withKernel
 * through WithFrontendKernelRete.
 */
suspend fun withFrontendKernel(serialization: Serialization, instructionEncoder: InstructionEncoder, body: suspend CoroutineScope.(Kernel) -> Unit) = spannedScope("withFrontendKernel") {
  val kernelMiddleware = FollowerKernelMiddleware(serialization, instructionEncoder)
  withKernel(kernelMiddleware, 3, WithFrontendKernelRete(body))
}

/**
 * The kernel is the outer scope and the ship is loaded inside it, so body runs with both
 * available.
 */
suspend fun withFrontendKernelAndLoadShip(
  shipBundle: ShipBundle,
  serialization: Serialization,
  instructionEncoder: InstructionEncoder,
  body: suspend CoroutineScope.(Kernel) -> Unit,
) = withFrontendKernel(serialization, instructionEncoder) { kernel ->
  withLoadedShip(shipBundle, serialization) {
    body(kernel)
  }
}

/**
 * The instruction encoder is derived from instructionSet before the kernel starts. The remote
 * client body then receives this scope and the kernel together.
 */
suspend fun withRemoteClientAndKernel(shipBundle: ShipBundle,
                                      transport: FleetTransportFactory,
                                      userId: UserId,
                                      clientId: ClientId,
                                      serialization: Serialization,
                                      instructionSet: InstructionSet,
                                      body: suspend CoroutineScope.() -> Unit) =
  spannedScope("withFleetClient") {
    val instructionEncoder = encoder(instructionSet)
    withFrontendKernel(serialization, instructionEncoder) { kernel ->
      withRemoteClientKernelBody(clientId, transport, serialization, shipBundle, userId, instructionSet, body, this, kernel)
    }
  }

/**
 * Requires an HttpClientApi, both statistics state flows and DockPaths on the coroutine context,
 * and fails with IllegalArgumentException if any is missing. Both channels share one HTTP client,
 * region mapper and rule producer. The AI channel runs inside the main one, so body sees both.
 * When no machine id generator is present, each channel falls back to its own no-op object.
 */
suspend fun withFusApis(shipVersion: ShipVersion, body: suspend CoroutineScope.() -> Unit) {
  val httpClientApi = requireNotNull(coroutineContext[HttpClientApi]) { "must have an HttpClientApi in coroutine context" }
  // The context element wraps a value, so this fails both when the key is absent and when its
  // value is null.
  val mainFusStateFlow = requireNotNull(coroutineContext[mainFusAllowedStateFlow]?.value) { "must have a MainFusStateFlow in coroutine context" }
  val aiFusStateFlow = requireNotNull(coroutineContext[aiFusAllowedStateFlow]?.value) { "must have a AiFusStateFlow in coroutine context" }
  val regionUrlMapper = requireRegionUrlMapper()
  val validationRuleProducer = validationRuleProducer()
  withFus(
    httpClientApi,
    regionUrlMapper,
    requireNotNull(coroutineContext[DockPaths]),
    shipVersion.version,
    mainFusStateFlow,
    FusApiKind.Main,
    validationRuleProducer,
    coroutineContext[anonymizedMachineIdGenerator]?.value ?: WithFusApisNoOp,
  ) {
    // the AI statistics channel is nested inside the main one
    withFus(
      httpClientApi,
      regionUrlMapper,
      requireNotNull(coroutineContext[DockPaths]),
      shipVersion.version,
      aiFusStateFlow,
      FusApiKind.Ai,
      validationRuleProducer,
      coroutineContext[anonymizedMachineIdGenerator]?.value ?: WithFusApisStringsNoOp,
    ) {
      body()
    }
  }
}

/**
 * The order matters. Statistics entities are written first. The window manager and freeze logger
 * go into kernel meta, and the theme is loaded, all before the render loop starts. The quit
 * handler stays registered for exactly as long as the render loop runs.
 */
suspend fun withFrontend(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  frontendHostId: HostId,
  workspaceId: WorkspaceId,
  shipId: ShipId,
  shipParams: Any,
  localFsd: LocalFsd,
  skeleton: Skeleton,
  windowIdToReuse: Long? = null,
  compositionLocals: Set<ProvidedValue<*>> = setOf(),
  persistShip: Boolean = true,
  recoverLayout: Boolean = true,
  isRemote: Boolean = false,
  body: suspend CoroutineScope.(shipRunningHandle: Ship) -> Unit,
) {
  spannedScope("withFrontend") {
    val editableThemesPath = editableThemesDirPath()
    val selectedThemeState = requireNotNull(coroutineContext[SelectedThemeState]) {"no SelectedThemeState on coroutine context"}
    val mainFusApi = requireNotNull(coroutineContext[FusApiKind.Main.contextKey]?.value) {"fus api not found"}
    val aiFusApi = requireNotNull(coroutineContext[FusApiKind.Ai.contextKey]?.value) {"ai fus api not found"}
    // The returned builder runs inside a database change, so the statistics entities are committed
    // in one transaction.
    change {
      withFrontendFusEntities(mainFusApi, workspaceId, aiFusApi)(this)
    }
    val shipScope = coroutineContext[ShipScope]!!
    val kernel = kernel()
    val windowManager = coroutineContext.getWindowManager()
    kernel.meta[WindowManagerKernelKey] = windowManager
    // Freezes are reported through the main statistics channel, tagged with this workspace.
    kernel.meta[SlowChangeReporterKernelKey] = withFrontendFreezeLogger(this, mainFusApi, workspaceId)
    spannedScope("register default theme") {
      withFrontendDefaultTheme()(this)
    }
    if (Frontend.logger.isDebugEnabled) {Frontend.logger.debug("recovering layout")}

    val capturedLocalSettings = capturedLocalSettings()
    val preferredRenderingApiSetting = capturedLocalSettings?.get("preferredRenderingApi")
    // The setting holds JSON text, and only a JSON string survives. For example, the stored text
    // "\"x\"" yields a string primitive, 42 is a non-string primitive and becomes null, and an
    // object fails the cast and becomes null. A missing setting stays null, while unparseable text
    // throws from parseToJsonElement.
    val preferredRenderingApi = (preferredRenderingApiSetting?.let { defaultJson.parseToJsonElement(it) } as? JsonPrimitive)?.takeIf { it.isString }
    val dockExit = requireNotNull(coroutineContext[DockExit]) {"no DockExit on coroutine context"}
    val fusReporter = FleetWorkspaceAnalytics(mainFusApi, workspaceId)
    // Captures the caller's logging context so it can be handed to the render loop; it is an empty
    // map when no MDCContext is present.
    val outerMdcContext = coroutineContext[MDCContext]?.contextMap ?: mapOf()
    val theme = span("loadStartupNoriaTheme") {
      WithFrontendTheme(this@spannedScope, editableThemesPath, selectedThemeState)()
    }
    // Both latency inputs are optional and are passed as null when absent.
    val latencyReporter = coroutineContext[latencyReporterKey]?.value
    val latencyStatsFlow = coroutineContext[latencyStatsKey]?.value
    withQuitHandler(windowManager, kernel, dockExit, shipId) {
      WithFrontendRenderLoop(
        latencyReporter = latencyReporter,
        latencyStatsFlow = latencyStatsFlow,
        theme = theme,
        analytics = fusReporter,
        preferredRenderingApi = preferredRenderingApi,
        fusApi = mainFusApi,
        skeleton = skeleton,
        selectedThemeState = selectedThemeState,
        windowIdToReuse = windowIdToReuse,
        compositionLocals = compositionLocals,
        mdc = outerMdcContext,
        kernel = kernel,
        localFsd = localFsd,
        shipParams = shipParams,
        shipScope = shipScope,
        shipId = shipId,
        frontendHostId = frontendHostId,
        isRemote = isRemote,
        pluginsMode = pluginsMode,
        provideMarketplaceRepository = provideMarketplaceRepository,
        recoverLayout = recoverLayout,
        persistShip = persistShip,
        windowManager = windowManager,
        body = body,
      )(this)
    }
  }
}

/**
 * Starts from a TestTree with no entries and launches testTreeLaunchBlock as a child job that can
 * update the flow. body runs within use of that job and receives the same flow.
 */
internal suspend fun <T> withTestTree(
  testDataRegistry: Map<Long, WindowTestData>,
  body: suspend CoroutineScope.(MutableStateFlow<TestTree>) -> T,
): T = coroutineScope {
  val testTreeStateFlow = MutableStateFlow(TestTree(emptyMap()))
  launch {
    testTreeLaunchBlock(testDataRegistry, testTreeStateFlow)
  }.use {
    body(testTreeStateFlow)
  }
}

/**
 * Registers the handler under the raw ship id. The finally block removes it whether f returns,
 * throws or is cancelled, and even if registration itself failed.
 */
private suspend fun withQuitHandler(
  windowManager: WindowManager,
  kernel: Kernel,
  dockExit: DockExit,
  shipId: ShipId,
  f: suspend CoroutineScope.() -> Unit,
) = spannedScope("withQuitHandler") {
  try {
    val quitHandler = QuitHandler(dockExit)
    windowManager.putQuitHandler(shipId.id, withQuitHandlerCallback(kernel, quitHandler))
    f()
  }
  finally {
    windowManager.removeQuitHandler(shipId.id)
  }
}

/**
 * Autosaving sits in finally, so unsaved documents are saved on normal exit, on failure and on
 * cancellation alike.
 */
internal suspend fun withDocumentAutosaver(f: suspend CoroutineScope.() -> Unit) {
  spannedScope("withDocumentAutosaver") {
    try {
      f()
    }
    finally {
      Frontend.logger.takeIf { it.isInfoEnabled }?.info("Saving unsaved documents before shutting down")
      singleton<FrontendDocumentApiHolder>().api.autoSaveAll()
      Frontend.logger.takeIf { it.isInfoEnabled }?.info("Saved all documents before shutting down")
    }
  }
}

/**
 * A matching CommonTrigger id wins. Any other string, such as "foo", becomes ActionId("foo").
 */
internal fun parseStringToTrigger(ident: String): Trigger {
  return CommonTrigger.entries.find { it.id == ident } ?: ActionId(ident)
}

internal fun frontendShip(
  state: StateFlow<ShipState>,
  renderLoop: RenderLoop,
  windowManager: WindowManager,
  commandsScope: CoroutineScope,
  testDataRegistry: Map<Long, WindowTestData>,
  frontendTestDataFlow: Flow<TestTree>,
): Ship = FrontendShip(testDataRegistry, frontendTestDataFlow, commandsScope, state, renderLoop, windowManager)

/**
 * Returns an empty map when the meta entry is missing or is not a Map. The cast checks only the
 * Map type, not the types of its keys and values.
 */
fun Ship.testData(): Map<Long, WindowTestData> = meta[TEST_DATA_KEY] as? Map<Long, WindowTestData> ?: mapOf()

/**
 * Takes the first key in the map's iteration order and throws NoSuchElementException when there is
 * no test data.
 */
fun Ship.mainWindowId(): Long = testData().keys.first()

/**
 * Returns null when the window has no test data entry.
 */
fun Ship.rootFocusNode(windowId: Long = mainWindowId()): FocusNode.Root? = testData()[windowId]?.rootFocusNode

/**
 * Delegates to runningStateBody inside a child scope that waits for anything the body launches.
 */
internal suspend fun withRunningState(persistShip: Boolean, body: suspend CoroutineScope.(StateFlow<ShipState>) -> Unit) = spannedScope("withRunningState") {
  withCoroutineScope {
    runningStateBody(body, persistShip, it)
  }
}

/**
 * Builds a flat string map in which keys appear only when their source exists. List values are
 * JSON arrays of paths joined with ", ". For example, segments home and proj become "home, proj",
 * so locations is stored as ["home, proj"].
 */
internal fun runningState(persistShip: Boolean): ShipState {
  val stateMap = mutableMapOf<String, String>()
  val workspace = currentWorkspace()
  workspace?.name?.let {
    stateMap["name"] = it
  }
  val locations = SharedWorkspaceRootEntity.all().map { it.dirAddress.path.joinToString() }
  stateMap["locations"] = defaultJson.encodeToString(ListSerializer(String.serializer()), locations)
  val openFiles = byEntityType<TabEntity>().filter { tab -> tab.tabGroup != null }.mapNotNull { it.fileAddress?.path?.joinToString() }
  stateMap["openFiles"] = defaultJson.encodeToString(ListSerializer(String.serializer()), openFiles)
  val scratchNames = ScratchDocumentEntity.all().map { it.title }
  stateMap["scratchNames"] = defaultJson.encodeToString(ListSerializer(String.serializer()), scratchNames)
  // All workspace keys are skipped when there is no current workspace.
  workspace?.run {
    stateMap["workspaceId"] = workspaceId.uid.id
    workspaceHostId.let { id ->
      directAccessAddress?.let {
        stateMap["workspaceHost"] = it.ip
        stateMap["workspacePort"] = it.port.toString()
      }
      Filesystem.lookup(id)?.let {
        stateMap["os"] = it.os.name
      }
    }
  }
  // The supervised-ship keys are added only when the entity exists and its value is non-null.
  SupervisedShipStateEntity.singleOrNull()?.value?.let {
    stateMap["supervisedShipParams"] = defaultJson.encodeToString(SupervisedShipParams.serializer(), it.shipParams)
    stateMap["isHosted"] = currentUserIsHost().toString()
    stateMap["supervisorName"] = it.supervisorName
    stateMap["hostName"] = it.hostName
  }
  // Timestamps are written as the decimal text of the stored Long.
  FrontendExistEntity.singleOrNull()?.run {
    creationTime?.let {
      stateMap["creationTime"] = it.toString()
    }
    lastLoadedTime?.let {
      stateMap["lastLoadedTime"] = it.toString()
    }
  }
  // NotPersistentKey is set only for a non-persistent ship with no supervised state entity.
  if (!persistShip) {
    val previousState = SupervisedShipStateEntity.singleOrNull()
    if (previousState == null) {
      stateMap["NotPersistentKey"] = "true"
    }
  }
  return ShipState(stateMap)
}

/**
 * Suspends until the window has an id, and does not return while that id stays null.
 */
internal suspend fun bringToFrontLastFocusedWindow(windowManager: WindowManager) {
  val window = lastFocusedWindowOrNull() ?: return
  waitFor { window.id != null }
  window.bringWindowToFront(windowManager)
}

/**
 * Creates the local services host entity, the application entity and the frontend entity in the
 * given change scope.
 */
internal fun ChangeScope.initAppEntities(
  shipParams: Any?,
  shipScope: ShipScope,
  shipId: ShipId,
  frontendHostId: HostId,
  localServicesHostId: HostId,
) {
  HostEntity.new {
    it[HostEntity.labelAttr] = "local host"
    it[HostEntity.hostIdAttr] = localServicesHostId
  }

  new(ApplicationEntity::class) {
    hostId = frontendHostId
    this.localServicesHostId = localServicesHostId
  }

  val fe = new(FrontendEntity::class) {
    this.shipParams = shipParams
    this.shipId = shipId
  }
  // Disposing the frontend entity shuts down the handle registered for this ship id, if one is
  // present at that moment.
  fe.onDispose(findPluginScope(FrontendPlugin)) {
    val handle = shipScope.ships.value[shipId]?.handle
    handle?.shutdown()
  }
}

/**
 * Meta key under which testData looks up the per-window test data map.
 */
internal const val TEST_DATA_KEY = "TestData"

internal const val FRONTEND_TEST_DATA_FLOW_KEY = "TestTreeFlow"
