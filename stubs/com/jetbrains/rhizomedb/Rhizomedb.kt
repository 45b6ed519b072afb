// Stand-in for the entity database (com.jetbrains.rhizomedb): one in-memory entity store.
// A change applies under a lock and bumps the version; readers see the store that the running
// coroutine's kernel (or a render pass) binds to the thread.
package com.jetbrains.rhizomedb

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer

interface Entity {
  val eid: Int
}

@Target(AnnotationTarget.CLASS)
annotation class Version(val version: String)

class DB {
  internal class Record(val type: EntityType<*>, val entity: Entity, val values: ConcurrentHashMap<String, Any>)

  internal val records = ConcurrentHashMap<Int, Record>()
  private val nextEid = AtomicInteger(1)
  private val lock = ReentrantLock()
  /** Bumped by every change; readers that wait re-evaluate on it. */
  val version = MutableStateFlow(0L)
  /** Facts the stand-ins keep per store (registered types, plugin scopes, callbacks...). */
  val meta = ConcurrentHashMap<Any, Any>()

  fun <T> change(defaultPart: Int, context: CoroutineContext?, f: ChangeScope.() -> T): T = lock.withLock {
    DbContext.bind(this) {
      try {
        ChangeScope(this, defaultPart, context).f()
      }
      finally {
        version.value++
      }
    }
  }

  internal fun isChanging(): Boolean = lock.isHeldByCurrentThread

  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> all(type: EntityType<E>): List<E> =
    records.values.filter { it.type === type }.sortedBy { it.entity.eid }.map { it.entity as E }

  internal fun <E : Entity> create(type: EntityType<E>): E {
    check(isChanging()) { "entities are created in a change" }
    val entity = type.construct(nextEid.getAndIncrement())
    records[entity.eid] = Record(type, entity, ConcurrentHashMap())
    return entity
  }

  internal fun read(eid: Int, attribute: String): Any? = records[eid]?.values?.get(attribute)

  internal fun write(eid: Int, attribute: String, value: Any?) {
    check(isChanging()) { "attribute $attribute written outside a change" }
    val values = requireNotNull(records[eid]) { "entity $eid does not exist" }.values
    if (value == null) values.remove(attribute) else values[attribute] = value
  }

  internal fun retract(eid: Int) {
    check(isChanging()) { "entities are retracted in a change" }
    records.remove(eid)
  }

  /** Every entity with the values of its serializable attributes, for storage. */
  fun dump(filter: (Entity) -> Boolean): List<Pair<EntityType<*>, Map<Attributes<*>.Attribute<*>, Any>>> =
    records.values.sortedBy { it.entity.eid }.filter { filter(it.entity) }.map { record ->
      record.type to record.type.attributes.mapNotNull { a -> record.values[a.name]?.let { a to it } }.toMap()
    }
}

/** Something that names the store readers use; a kernel is one. */
abstract class DbSource {
  abstract val db: DB
}

object DbContext {
  private val current = ThreadLocal<DbSource?>()

  fun get(): DbSource? = current.get()
  fun set(source: DbSource?) = current.set(source)

  fun <T> bind(db: DB, f: () -> T): T = bind(object : DbSource() {
    override val db = db
  }, f)

  fun <T> bind(source: DbSource, f: () -> T): T {
    val old = current.get()
    current.set(source)
    try {
      return f()
    }
    finally {
      current.set(old)
    }
  }
}

fun db(): DB = checkNotNull(DbContext.get()) { "no database bound to this thread" }.db

open class Attributes<E : Entity> {
  internal val attributes = mutableListOf<Attribute<*>>()

  abstract inner class Attribute<T>(val name: String, val serializer: KSerializer<*>?) {
    init {
      attributes.add(this)
    }

    abstract fun get(entity: Entity): T

    fun set(entity: Entity, value: T) = db().write(entity.eid, name, value)

    operator fun getValue(thisRef: E, property: KProperty<*>): T = get(thisRef)
    operator fun setValue(thisRef: E, property: KProperty<*>, value: T) = set(thisRef, value)
  }

  inner class Optional<T>(name: String, serializer: KSerializer<T>?) : Attribute<T?>(name, serializer) {
    @Suppress("UNCHECKED_CAST")
    override fun get(entity: Entity): T? = db().read(entity.eid, name) as T?
  }

  inner class Required<T>(name: String, serializer: KSerializer<T>?) : Attribute<T>(name, serializer) {
    @Suppress("UNCHECKED_CAST")
    override fun get(entity: Entity): T = (db().read(entity.eid, name) ?: error("attribute $name is not set on ${entity.eid}")) as T
  }

  fun <T> optionalValue(name: String, serializer: KSerializer<T>? = null): Optional<T> = Optional(name, serializer)
  fun <T> requiredValue(name: String, serializer: KSerializer<T>? = null): Required<T> = Required(name, serializer)
}

/** The type of an entity class; its companion object is one. */
open class EntityType<E : Entity>(val entityClass: KClass<E>, internal val construct: (Int) -> E) : Attributes<E>() {
  fun all(): List<E> = db().all(this)
  fun singleOrNull(): E? = all().singleOrNull()
  fun single(): E = all().single()
}

@Suppress("UNCHECKED_CAST")
fun <E : Entity> entityType(c: KClass<E>): EntityType<E> = c.java.getField("Companion").get(null) as EntityType<E>

class EntityBuilder<E : Entity>(val entity: E) {
  operator fun <T> set(attribute: Attributes<*>.Attribute<T>, value: T) = attribute.set(entity, value)
}

open class ChangeScope internal constructor(val db: DB, val defaultPart: Int, val context: CoroutineContext?) {
  fun <E : Entity> EntityType<E>.new(init: (EntityBuilder<E>) -> Unit): E = db.create(this).also { init(EntityBuilder(it)) }

  fun <E : Entity> new(c: KClass<E>, init: E.() -> Unit): E = entityType(c).new { it.entity.init() }

  fun Entity.delete() = db.retract(eid)
}

fun Entity.exists(): Boolean = db().records.containsKey(eid)
@JvmName("entityExists")
fun exists(entity: Entity): Boolean = entity.exists()

fun <E : Entity> byEntityType(c: KClass<E>): List<E> = entityType(c).all()
inline fun <reified E : Entity> byEntityType(): List<E> = byEntityType(E::class)
inline fun <reified E : Entity> singleton(): E = byEntityType(E::class).single()

inline fun <reified E : Entity, V> lookup(property: KProperty1<E, V>, value: V): List<E> =
  byEntityType(E::class).filter { property.get(it) == value }
