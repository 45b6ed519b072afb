// Stand-in for the editor platform's reactive queries (fleet.kernel.rete): a query is re-evaluated
// after each change of the kernel's store.
package fleet.kernel.rete

import fleet.kernel.kernel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

data class Match<T>(val value: T)

class Query<T>(internal val evaluate: () -> T)

fun <T> query(f: () -> T): Query<T> = Query(f)

fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = flow {
  kernel().db.version.map { evaluate() }.distinctUntilChanged().collect { emit(Match(it)) }
}

suspend fun <T> withRete(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)
