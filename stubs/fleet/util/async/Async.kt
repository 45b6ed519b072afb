// Stand-in for the editor platform's coroutine helpers (fleet.util.async).
package fleet.util.async

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job

/** Runs [block] while [this] job lives, then cancels the job and waits for it. */
suspend fun <T> Job.use(block: suspend (Job) -> T): T =
  try {
    block(this)
  }
  finally {
    cancelAndJoin()
  }

suspend fun <T> use(job: Job, block: suspend () -> T): T = job.use { block() }

/** Like runCatching, but cancellation is never caught. */
suspend fun <T> catching(f: suspend () -> T): Result<T> =
  try {
    Result.success(f())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

/** Hands [body] a child scope that is cancelled as soon as [body] returns. */
suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val child = CoroutineScope(coroutineContext + Job(coroutineContext.job))
  try {
    body(child)
  }
  finally {
    child.coroutineContext.job.cancelAndJoin()
  }
}

fun CoroutineContext.coroutineNameAppended(name: String): CoroutineContext =
  CoroutineName(listOfNotNull(this[CoroutineName]?.name, name).joinToString(" > "))
