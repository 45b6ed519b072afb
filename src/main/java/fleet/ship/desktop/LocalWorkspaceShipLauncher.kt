/*
 * Starts a desktop ship that runs a local workspace frontend and supplies the kernel setup steps
 * that frontend relies on. The launcher parses the ship parameters into a command; a help request
 * quits the dock, and any other command runs launchFrontend inside a coroutine context built for
 * that ship. initializeOpenLocalWorkspace writes marker entities so that requested files open only
 * once per workspace database. The kernel helpers set up kernel views, and frontendExists records
 * when the frontend database was created and last loaded.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.UserId
import fleet.bundles.CoordinatesResolution
import fleet.codecache.ModuleLayerLoader
import fleet.common.fs.InitialSharedWorkspaceRootsInitializedEntity
import fleet.common.workspaceDbStorageKey
import fleet.dock.api.DockContextElement
import fleet.dock.api.DockExit
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.startReason
import fleet.dock.connectors.withCapturedLocalSettings
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.workspace.openOrCreateFilesFromRequest
import fleet.kernel.Durable
import fleet.kernel.StartupBarrier
import fleet.kernel.change
import fleet.kernel.rebase.initWorkspaceClock
import fleet.kernel.shared
import fleet.kernel.sharedRead
import fleet.kernel.withKernelView
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Serialization
import fleet.ship.LocalFsd
import fleet.ship.TypedShipLauncher
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.LocalWorkspace
import fleet.workspace.RealAddress
import fleet.workspace.cli.ParseResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlin.coroutines.coroutineContext

class LocalWorkspaceShipLauncher : TypedShipLauncher<LocalWorkspaceParams> {
  companion object {
    val logger: KLogger = KLoggers.logger(LocalWorkspaceShipLauncher::class)
  }

  override val shipType: ShipType get() = LocalWorkspaceParams.type
  override val serializer: KSerializer<LocalWorkspaceParams> get() = LocalWorkspaceParams.serializer()

  override suspend fun withShip(
    shipParams: LocalWorkspaceParams,
    transientShipParams: Map<String, Any?>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: ModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend (CoroutineScope, Ship) -> Unit,
  ) {

    // A help request ends here: the dock is told to quit and no frontend starts. The !! means a
    // DockExit element must be in the coroutine context.
    val command: LocalWorkspaceCommand = when (val parsedCommand = span("parse LocalWorkspaceCommand") { parseLocalWorkspaceCommand(shipParams) }) {
      is ParseResult.CommandHelp -> {
        coroutineContext[DockExit]!!.quit()
        return
      }
      is ParseResult.ParsedCommand -> parsedCommand.command
    }

    logger.info { "starting frontend with $shipParams" }

    val openReason = transientShipParams.startReason
    // The frontend context carries the dock context with the open reason, the coroutine name with
    // the ship id appended, and a fresh StartupBarrier backed by a new Job.
    val context = DockContextElement(startReason, openReason) +
                  coroutineContext.coroutineNameAppended("frontend $shipId") + StartupBarrier(Job())

    withContext(context) {
      launchFrontend(
        shipBundle = shipBundle,
        coordinatesResolution = coordinatesResolution,
        moduleLayerLoader = moduleLayerLoader,
        shipId = shipId,
        localFsd = localFsd,
        command = command,
        transientShipParams = transientShipParams,
        shipMeta = shipParams,
        body = body)
    }

    // Reached only once launchFrontend returns, so this logs the end of the ship's whole lifetime.
    logger.debug("ship terminated")
  }
}

internal suspend fun initializeOpenLocalWorkspace(localWorkspaceParams: LocalWorkspaceParams) {
  // When the marker entity is already visible, the transaction is skipped. Otherwise the check is
  // repeated inside the change, so two concurrent callers cannot both create the entity.
  val alreadyInitialized = LocalWorkspaceInitializedEntity.singleOrNull() != null || spannedScope("await LocalWorkspaceInitializedEntity") {
    // marks the workspace as initialized and reports whether it already was
    change {
      sharedRead {
        val alreadyLoaded = LocalWorkspaceInitializedEntity.singleOrNull() != null
        if (!alreadyLoaded) {
          LocalWorkspaceInitializedEntity.new {
            it[Durable.storageKeyAttr] = workspaceDbStorageKey
          }
        }
        alreadyLoaded
      }
    }.await()
  }
  // Only the call that creates the marker goes on, so the requested files open once per workspace
  // database and not on every launch.
  if (alreadyInitialized) return
  openOrCreateFilesFromRequest(localWorkspaceParams)
  change {
    shared {
      // The roots marker is created only when missing, so a repeated call leaves the existing
      // entity in place.
      InitialSharedWorkspaceRootsInitializedEntity.singleOrNull() ?: InitialSharedWorkspaceRootsInitializedEntity.new {
        it[Durable.storageKeyAttr] = workspaceDbStorageKey
      }
    }
  }
}

suspend fun withLocalFrontendKernel(
  shortCircuit: Boolean,
  localWorkspaceDeferred: Deferred<LocalWorkspace>,
  shipBundle: ShipBundle,
  serialization: Serialization,
  body: suspend CoroutineScope.() -> Unit,
) {
  // Wraps the call in a tracing span and hands it to the overload that takes the arguments in a
  // different order.
  spannedScope("withFrontendKernelMaybeShortCircuit") {
    withLocalFrontendKernel(shortCircuit, shipBundle, serialization, body, localWorkspaceDeferred)
  }
}

internal suspend fun withFrontendKernelView(
  shipBundle: ShipBundle,
  userId: UserId,
  serialization: Serialization,
  body: suspend CoroutineScope.() -> Unit,
) {
  withCapturedLocalSettings {
    change {
      // The clock is set up in the common kernel context, before the kernel view starts. Calling
      // this from any other part fails with the message below.
      require(defaultPart == 1) { "withFrontendKernelView was launched not from within common kernel context" }
      initWorkspaceClock()
    }
    withKernelView(4, 3) {
      frontendKernelViewBlock(shipBundle, serialization, userId, body)
    }
  }
}

/**
 * Updates or creates the frontend marker. The first call sets creation and last-loaded times to
 * the same millisecond. Later calls change only lastLoadedTime, so creationTime keeps its first
 * value.
 */
fun ChangeScope.frontendExists() {
  span("frontendExists") {
    val frontendExistEntity = FrontendExistEntity.singleOrNull()
    val now = System.currentTimeMillis()
    if (frontendExistEntity == null) {
      FrontendExistEntity.new {
        it[FrontendExistEntity.creationTimeAttr] = now
        it[FrontendExistEntity.lastLoadedTimeAttr] = now
        it[Durable.storageKeyAttr] = frontendDbStorageKey
      }
    }
    else {
      frontendExistEntity.lastLoadedTime = now
    }
  }
}
