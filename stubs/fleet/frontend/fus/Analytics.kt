// Stand-in for the frontend's workspace analytics (fleet.frontend.fus).
package fleet.frontend.fus

import fleet.api.WorkspaceId
import fleet.reporting.fus.api.FusApi

class FleetWorkspaceAnalytics(val fusApi: FusApi, val workspaceId: WorkspaceId)
