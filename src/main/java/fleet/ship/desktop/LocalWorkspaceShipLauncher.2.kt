package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.UserId
import fleet.common.fs.InitialSharedWorkspaceRootsInitializedEntity
import fleet.common.workspaceDbStorageKey
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.LocalWorkspaceParams
import fleet.dock.connectors.withCapturedLocalSettings
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.workspace.openOrCreateFilesFromRequest
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.rebase.initWorkspaceClock
import fleet.kernel.shared
import fleet.kernel.sharedRead
import fleet.kernel.withKernelView
import fleet.rpc.client.ClientId
import fleet.rpc.core.FleetTransportFactory
import fleet.rpc.core.Serialization
import fleet.tracing.span
import fleet.tracing.spannedScope
import fleet.workspace.LocalWorkspace
import fleet.workspace.RealAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun initializeOpenLocalWorkspace(localWorkspaceParams: LocalWorkspaceParams) {
  // The first check skips opening a change when the entity is already visible; the check is
  // repeated inside the change so only one caller creates it and the rest see it as already
  // initialized.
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
  // Files from the request are opened only on the first initialization, so reopening the same
  // workspace does not reopen them.
  if (alreadyInitialized) return
  openOrCreateFilesFromRequest(localWorkspaceParams)
  change {
    shared {
      // Reuses an existing entity, so running this again never creates a duplicate.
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
      // Must be called from the common kernel context, where the default part is 1; any other
      // context fails here before the workspace clock is initialized.
      require(defaultPart == 1) { "withFrontendKernelView was launched not from within common kernel context" }
      initWorkspaceClock()
    }
    withKernelView(4, 3) {
      frontendKernelViewBlock(shipBundle, serialization, userId, body)
    }
  }
}

fun ChangeScope.frontendExists() {
  span("frontendExists") {
    // Creates the entity on first load with both timestamps equal; later loads only move the last
    // loaded time forward, keeping the creation time.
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
