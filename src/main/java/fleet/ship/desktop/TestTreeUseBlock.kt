/*
 * Runs body in the current scope with the given test tree state flow and returns whatever body
 * returns.
 */
package fleet.ship.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

import noria.ui.core.TestTree

private suspend fun CoroutineScope.testTreeUseBlock(
  job: Job,
  body: suspend CoroutineScope.(testTreeStateFlow: MutableStateFlow<TestTree>) -> Any?,
  testTreeStateFlow: MutableStateFlow<TestTree>,
): Any? = body(this, testTreeStateFlow)
