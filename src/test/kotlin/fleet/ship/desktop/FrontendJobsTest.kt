/*
 * Tests the desktop ship's frontend jobs. A few tests call plain functions directly; most launch a
 * local ship through the example Dock in a temporary folder and check the ship from the Dock's
 * body. Each ship test runs inside runShipTest, some under the properties given to withProperties.
 * Dock.launch returns only when the ship's job has ended, so checks after it see the frontend
 * already shut down.
 */
package fleet.ship.desktop

import com.jetbrains.rhizomedb.db
import fleet.bundles.PluginDescriptor
import fleet.common.FusApiEntity
import fleet.compose.theme.text.TextMatching.CaseSensitivity
import fleet.dock.api.ShipVersion
import fleet.dock.connectors.Position
import fleet.dock.connectors.Skeleton
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ValidationRule
import fleet.frontend.document.DocumentEntity
import fleet.kernel.KernelMiddleware
import fleet.kernel.change
import fleet.kernel.plugins.PluginEntity
import fleet.kernel.plugins.PluginLayerEntity
import fleet.kernel.plugins.registeredEntityTypes
import fleet.kernel.plugins.withKernel
import fleet.net.HttpClientApi
import fleet.ship.desktop.example.Dock
import fleet.ship.desktop.fus.validationRuleProducer
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import noria.model.ActionId
import noria.model.CommonTrigger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** A custom rule the test class path provides as a service. */
class TestValidationRule : ValidationRule {
  /**
   * The id that validationRuleProducer is asked for below; "other_rule" has no provider, so
   * produce returns null for it.
   */
  override val ruleId = "test_rule"
  override fun accepts(value: String) = true
}

class FrontendJobsTest {
  /**
   * JUnit gives each test a fresh folder, so each Dock writes a new dock.properties with new host,
   * user and local ship ids.
   */
  @TempDir
  lateinit var dir: Path

  @Test
  fun `prepareSkeleton reads position and size, and falls back to the default without a size`() {
    // The four numbers are x, y, width and height; without a fifth field the position has a null
    // screen.
    assertEquals(Skeleton(Position(null, 10f, 20f), 800f, 600f), prepareSkeleton("10,20,800,600"))
    assertEquals(Skeleton(Position("s2", 1f, 2f), 3f, 4f), prepareSkeleton("1,2,3,4,s2"))
    // A non-numeric x drops the whole position but keeps the 800 by 600 size.
    assertEquals(Skeleton(null, 800f, 600f), prepareSkeleton("x,20,800,600"))
    // Three numbers give no size, so the result falls back to the default skeleton, as a null
    // string does.
    assertEquals(Skeleton.default(), prepareSkeleton("10,20,800"))
    assertEquals(Skeleton.default(), prepareSkeleton(null))
  }

  @Test
  fun `text matching honours the three case rules`() {
    fun matches(filter: String, case: CaseSensitivity, text: String) = MinusculeTextMatching.matcher(filter, case).matches(text)
    // Filter letters are matched in order and case is ignored, so "ab" finds a then B in "AxB",
    // while "ba" finds no b before an a in "ab".
    assertTrue(matches("ab", CaseSensitivity.None, "AxB"))
    assertFalse(matches("ba", CaseSensitivity.None, "ab"))
    // With FirstLetter only the first filter letter must match case: "a" fails against "A", while
    // "b" still matches "B".
    assertTrue(matches("ab", CaseSensitivity.FirstLetter, "axB"))
    assertFalse(matches("ab", CaseSensitivity.FirstLetter, "Axb"))
    assertTrue(matches("aB", CaseSensitivity.All, "axB"))
    assertFalse(matches("aB", CaseSensitivity.All, "axb"))
  }

  @Test
  fun `a common trigger id is that trigger, anything else an action`() {
    // "typing" is a CommonTrigger id; "save" is not, so it becomes ActionId("save").
    assertEquals(CommonTrigger.Typing, parseStringToTrigger("typing"))
    assertEquals(ActionId("save"), parseStringToTrigger("save"))
  }

  @Test
  fun `usage statistics need their channels in the context`() = runShipTest {
    // withFusApis looks for the HttpClientApi first and the main usage statistics flow second, and
    // it throws on the first one that is missing.
    assertEquals("must have an HttpClientApi in coroutine context", assertThrows<IllegalArgumentException> { withFusApis(ShipVersion("1")) {} }.message)
    withContext(HttpClientApi()) {
      assertEquals("must have a MainFusStateFlow in coroutine context", assertThrows<IllegalArgumentException> { withFusApis(ShipVersion("1")) {} }.message)
    }
  }

  @Test
  fun `the plugin registers its entities and freeze events, and a slow change is reported as a freeze`() =
    withProperties("fleet.kernel.slowChangeMillis" to "0") {
      runShipTest {
        Dock(dir).launch("local", emptyList()) {
          // Dock.context carries both the main and the AI usage statistics flows, so one
          // FusApiEntity exists for each kind.
          assertEquals(setOf(FusApiKind.Main, FusApiKind.Ai), FusApiEntity.all().map { it.kind }.toSet())
          val main = FusApiEntity.all().single { it.kind == FusApiKind.Main }.api.eventLogger
          assertTrue(FreezeReports.eventGroup in main.registeredGroups)
          assertTrue(registeredEntityTypes(db()).containsAll(listOf(FrontendExistEntity, LocalWorkspaceInitializedEntity)))
          change { }
          val freeze = main.events.last { it.eventId == "freeze" }
          assertEquals("fleet.freezes", freeze.groupId)
          assertTrue(freeze.data["freezeDuration"] is Long)
          // The freeze's stack location points into this test, where the change was made.
          assertTrue((freeze.data["stackLocation"] as String).startsWith("fleet.ship.desktop.FrontendJobsTest"))
        }
      }
    }

  @Test
  fun `a custom validation rule is kept only when its vendor is safe to report`() = runShipTest {
    withKernel(KernelMiddleware.Identity) {
      val producer = validationRuleProducer()
      // The test rule is found while no plugin layer is loaded.
      assertNotNull(producer.produce("test_rule"))
      assertNull(producer.produce("other_rule"))
      change {
        val plugin = PluginEntity.new { it[PluginEntity.pluginAttr] = PluginDescriptor("third.party", "someone") }
        PluginLayerEntity.new { it[PluginLayerEntity.pluginAttr] = plugin }
      }
      // One plugin layer from vendor "someone" is enough to drop even the rule that was found
      // before, so each produce call checks the loaded layers again.
      assertNull(producer.produce("test_rule"))
    }
  }

  @Test
  fun `quitting from the window manager quits the dock, and the quit handler goes with the frontend`() = runShipTest {
    val dock = Dock(dir)
    dock.launch("local", emptyList()) {
      // The quit goes through the frontend's quit handler to the DockExit, which sets
      // quitRequested and cancels the ship job; awaitCancellation keeps the body waiting until
      // then.
      dock.windowManager.quit()
      awaitCancellation()
    }
    assertTrue(dock.quitRequested)
    // The frontend removes its quit handler from the window manager when it ends.
    assertTrue(dock.windowManager.quitHandlers.isEmpty())
  }

  @Test
  fun `unsaved documents are saved when the frontend shuts down, even when its body fails`() = runShipTest {
    val file = Files.writeString(dir.resolve("a.txt"), "a")
    val e = assertThrows<IllegalStateException> {
      // The file's path is the workspace command line, so the ship opens it.
      Dock(dir.resolve("dock")).launch("local", listOf("$file")) { ship ->
        ship.stateWhere { it["openFiles"] == """["$file"]""" }
        // The edit lives only in the document entity when the body fails on the next line.
        change { DocumentEntity.all().single().text = "edited" }
        error("body failed")
      }
    }
    assertEquals("body failed", e.message)
    // launch rethrows the body's error, and by then the edit has been written to disk.
    assertEquals("edited", Files.readString(file))
  }
}
