/*
 * Returns a change that registers two FUS API entities for the same workspace uid, one of kind
 * Main and one of kind Ai.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.WorkspaceId
import fleet.common.createFusApiEntity
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi

internal fun withFrontendFusEntities(
  fusApi: FusApi,
  workspaceId: WorkspaceId,
  aiFusApi: FusApi,
): ChangeScope.() -> Unit = {
  createFusApiEntity(fusApi, FusApiKind.Main, workspaceId.uid)
  createFusApiEntity(aiFusApi, FusApiKind.Ai, workspaceId.uid)
}
