/*
 * Runs a local ship in test mode, types into its editor and triggers UI actions on the text input
 * through perform commands. It then reads the frontend's test tree to check the nodes recorded for
 * the main window.
 */
package fleet.ship.desktop

import fleet.ship.desktop.example.Dock
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import noria.model.Propagate
import noria.ui.components.TEXT_INPUT_FOCUS_REF_TEST_KEY
import noria.ui.core.FocusNode
import noria.ui.core.TestNode
import noria.ui.core.TestTree
import noria.ui.core.findByPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TestTreeTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `in test mode text typed into a window and actions on it show in the test tree`() = withProperties("fleet.testMode" to "true") {
    runShipTest {
      Dock(dir).launch("local", emptyList()) { ship ->
        ship.awaitWindows()
        val input = ship.rootFocusNode()!!.findByPath(listOf("editor"), TEXT_INPUT_FOCUS_REF_TEST_KEY) as FocusNode.Transparent
        ship.perform("typeText", mapOf("text" to "ab", "focusTreePath" to listOf("editor"))).await()
        assertEquals("ab", input.text)

        val inputPath = listOf("editor", TEXT_INPUT_FOCUS_REF_TEST_KEY)
        assertEquals(Propagate.STOP, ship.perform("performUiAction", mapOf("trigger" to "backspace", "focusTreePath" to inputPath)).await())
        assertEquals("a", input.text)
        // The input consumes backspace and stops it, but not save, which therefore propagates.
        assertEquals(Propagate.PROPAGATE, ship.perform("performUiAction", mapOf("trigger" to "save", "focusTreePath" to inputPath)).await())

        @Suppress("UNCHECKED_CAST")
        val tree = (ship.meta[FRONTEND_TEST_DATA_FLOW_KEY] as Flow<TestTree>).first { it.windows.isNotEmpty() && it.windows.values.single().last().text == "a" }
        assertEquals(listOf(TestNode(listOf("editor"), null), TestNode(inputPath, "a")), tree.windows.getValue(ship.mainWindowId()))
      }
    }
  }
}
