/*
 * Implements the desktop frontend's Ship. perform dispatches on the command string, and every
 * branch launches its work as a saga in frontendScope and returns that saga's Deferred. Most
 * branches read and cast their parameters from the untyped params map before the saga starts, so a
 * missing or mistyped required value makes perform itself throw. The test commands look up the
 * root focus node inside the saga and then run on the Main dispatcher. Any other command falls
 * through to performCommand.
 */
package fleet.ship.desktop

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.common.notifications.ExceptionLimiter
import fleet.common.settings.SettingsFileLocation
import fleet.dock.api.Ship
import fleet.dock.api.ShipState
import fleet.frontend.application
import fleet.frontend.ui.root.WindowTestData
import fleet.kernel.saga
import fleet.util.LogErrorHolder
import fleet.util.serialization.defaultJson

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import noria.ui.core.TestTree
import noria.ui.loop.RenderLoop
import noria.windowManagement.api.WindowManager

internal class FrontendShip(testDataRegistry: Map<Long, WindowTestData>,
                            frontendTestDataFlow: Flow<TestTree>,
                            private val frontendScope: CoroutineScope,
                            override val state: StateFlow<ShipState>,
                            private val renderLoop: RenderLoop,
                            private val windowManager: WindowManager) : Ship {
  /**
   * Limiter created once per ship and bound to frontendScope.
   */
  val exceptionLimiter: ExceptionLimiter = FrontendShipExceptionLimiter(frontendScope)

  /**
   * Exposes the test data registry and the frontend test tree flow to Ship consumers under fixed
   * keys.
   */
  override val meta: Map<String, Any> = mapOf(
    TEST_DATA_KEY to testDataRegistry,
    FRONTEND_TEST_DATA_FLOW_KEY to frontendTestDataFlow
  )

  override fun perform(command: String, params: Map<String, Any?>): Deferred<Any?> {
    return when (command) {

      "openProject" -> {
        // Required: a missing or non-Path value throws here, synchronously, while a missing or
        // mistyped host id simply becomes null.
        val projectPath = params[ShipPerformParam.PROJECT_PATH] as Path
        val hostId = params[ShipPerformParam.HOST_ID] as? HostId
        saga(frontendScope) {
          ShipProjectOpener(hostId, projectPath, this@FrontendShip)(this)
        }
      }

      "showNotification" -> {
        // Decoding failures, including an absent or non-string error entry, yield null, and the
        // notification is still reported with null info.
        val errorInfo = runCatching {
          defaultJson.decodeFromString<LogErrorHolder>(params["error"] as String)
        }.getOrNull()
        saga(frontendScope) {
          reportError(errorInfo, this@FrontendShip)
        }
      }

      "focus" -> saga(frontendScope) {
        bringToFront(windowManager)
      }

      "stopRenderLoop" -> saga(frontendScope) {
        stopRenderLoop(renderLoop)
      }

      "openFiles" -> saga(frontendScope) {
        openFilesFromParams(params)
      }

      "performUiAction" -> {
        // A missing focus path defaults to the empty list, whereas triggerId is required and its
        // cast throws.
        val path = params[ShipPerformParam.FOCUS_TREE_PATH_TEST_ACTION_PARAM] as? List<String> ?: emptyList()
        val triggerId = params[ShipPerformParam.TRIGGER_TEST_ACTION_PARAM] as String
        saga(frontendScope) {
          // Fails the saga, not perform, when no root focus node exists.
          val rootFocusNode =
            requireNotNull(this@FrontendShip.rootFocusNode())
          withContext(Dispatchers.Main) {
            TriggerActionPerformer(rootFocusNode, path, triggerId)(this)
          }
        }
      }

      "typeText" -> {
        val text = params[ShipPerformParam.TEXT_TEST_ACTION_PARAM] as String
        val path = params[ShipPerformParam.FOCUS_TREE_PATH_TEST_ACTION_PARAM] as? List<String> ?: emptyList()
        saga(frontendScope) {
          val rootFocusNode = requireNotNull(this@FrontendShip.rootFocusNode())
          withContext(Dispatchers.Main) {
            TextTyper(rootFocusNode, path, text)(this)
          }
        }
      }

      "createSettings" -> {
        val settingsScope = params[ShipPerformParam.SETTINGS_SCOPE] as String
        val setting = params[ShipPerformParam.SETTINGS_VALUE] as String
        // Falls back to application.hostId when absent; only the Project and Host locations use
        // it.
        val hostId = params[ShipPerformParam.HOST_ID] as? HostId ?: application.hostId
        val location = when (settingsScope) {
          "Project" -> {
            val projectPath = params[ShipPerformParam.PROJECT_PATH] as Path
            SettingsFileLocation.Project(FileAddress(hostId, ProtocolPath.of(projectPath.toString())))
          }

          "Host" -> SettingsFileLocation.Host(hostId)
          "Local" -> SettingsFileLocation.Local
          else -> throw IllegalArgumentException("Incorrect setting scope: $settingsScope")
        }
        saga(frontendScope) {
          SharedSettingsWriter(location, setting)(this)
        }
      }

      "withSupervisedState" ->
        saga(frontendScope) {
          SupervisedStateFlowCollector(params)(this)
        }

      else -> saga(frontendScope) {
        performCommand(command, params)
      }
    }
  }
}
