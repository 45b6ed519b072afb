// Stand-in for the editor platform's kernel (fleet.kernel): a kernel binds one entity store to the
// coroutines that run with it, applies changes, runs sagas and waits on the store's version.
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.DbSource
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

interface KernelMiddleware {
  object Identity : KernelMiddleware
}

/** Key in [Kernel.meta] of the `(context, millis, location) -> Unit` called after a slow change. */
object SlowChangeReporterKernelKey

class Kernel internal constructor(@Volatile override var db: DB, val defaultPart: Int, val middleware: KernelMiddleware) :
  DbSource(), ThreadContextElement<DbSource?> {
  companion object Key : CoroutineContext.Key<Kernel>

  override val key: CoroutineContext.Key<*> get() = Key
  val meta: MutableMap<Any, Any> = ConcurrentHashMap()

  override fun updateThreadContext(context: CoroutineContext): DbSource? = DbContext.get().also { DbContext.set(this) }
  override fun restoreThreadContext(context: CoroutineContext, oldState: DbSource?) = DbContext.set(oldState)

  /** A follower kernel reads and writes the store of the leader it follows. */
  fun follow(leader: Kernel) {
    db = leader.db
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> changeNow(context: CoroutineContext?, f: ChangeScope.() -> T): T {
    val start = System.nanoTime()
    val result = db.change(defaultPart, context, f)
    val millis = (System.nanoTime() - start) / 1_000_000
    if (millis >= (System.getProperty("fleet.kernel.slowChangeMillis")?.toLongOrNull() ?: 1000L)) {
      (meta[SlowChangeReporterKernelKey] as? (CoroutineContext, Long, String) -> Unit)
        ?.invoke(context ?: this, millis, callerLocation())
    }
    return result
  }

  private fun callerLocation(): String =
    Thread.currentThread().stackTrace.drop(1).firstOrNull { frame ->
      listOf("java.", "kotlin.", "kotlinx.", "fleet.kernel.", "com.jetbrains.rhizomedb.").none { frame.className.startsWith(it) }
    }?.let { "${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})" } ?: "unknown"
}

fun newKernel(defaultPart: Int, middleware: KernelMiddleware): Kernel = Kernel(DB(), defaultPart, middleware)

suspend fun kernel(): Kernel = checkNotNull(coroutineContext[Kernel]) { "no kernel on coroutine context" }

suspend fun <T> change(f: ChangeScope.() -> T): T = kernel().let { it.changeNow(coroutineContext, f) }

/** A view of the current kernel's store with its own default part. */
suspend fun <T> withKernelView(part: Int, defaultPart: Int, body: suspend CoroutineScope.() -> T): T {
  val current = kernel()
  return withContext(Kernel(current.db, defaultPart, current.middleware), body)
}

/** Runs [block] in [scope]; its failure completes the returned Deferred and nothing else. */
fun <T> saga(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Deferred<T> {
  val result = CompletableDeferred<T>()
  scope.launch {
    try {
      result.complete(block())
    }
    catch (e: Throwable) {
      result.completeExceptionally(e)
      if (e is CancellationException) throw e
    }
  }
  return result
}

suspend fun <T> sagaScope(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)

suspend fun waitFor(condition: () -> Boolean) {
  kernel().db.version.first { condition() }
}

suspend fun <T : Any> waitForNotNull(f: () -> T?): T {
  var result: T? = null
  kernel().db.version.first { f().also { result = it } != null }
  return result!!
}

/** The shared part of the store; this store keeps one part for all. */
fun <T> ChangeScope.shared(f: ChangeScope.() -> T): T = f()
fun <T> ChangeScope.sharedRead(f: ChangeScope.() -> T): Deferred<T> = CompletableDeferred(f())

class StartupBarrier(val job: Job) : AbstractCoroutineContextElement(StartupBarrier) {
  companion object Key : CoroutineContext.Key<StartupBarrier>
}

@Serializable
data class StorageKey(val name: String)

object Durable : Attributes<Entity>() {
  val storageKeyAttr = optionalValue("storageKey", StorageKey.serializer())
}

/** Types whose entities outlive the process: saved with their storage key when registered. */
open class DurableEntityType<E : Entity>(entityClass: KClass<E>, val schemaVersion: Int, construct: (Int) -> E) :
  EntityType<E>(entityClass, construct) {
  constructor(entityClass: KClass<E>, construct: (Int) -> E) : this(entityClass, 0, construct)
}
