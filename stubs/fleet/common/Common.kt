// Stand-in for the platform's shared workspace model (fleet.common): the published workspace,
// usage-statistics channels in the store, and the durable storage of a store's entities.
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.db
import com.jetbrains.rhizomedb.entityType
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.dock.api.LocalStorage
import fleet.dock.connectors.fus.FusApiKind
import fleet.kernel.Durable
import fleet.kernel.StorageKey
import fleet.kernel.change
import fleet.kernel.plugins.registeredEntityTypes
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.waitForNotNull
import fleet.reporting.fus.api.FusApi
import fleet.rpc.core.Serialization
import fleet.util.UID
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

val commonInstructionSet = InstructionSet("common")

val workspaceDbStorageKey = StorageKey("workspace")

enum class SmartModeInitiationReason { StartupOption, User }

enum class AuthorizerSpec { WaitingList, Anyone }

@Serializable
data class DirectAccessAddress(val ip: String, val port: Int)

data class WorkspaceEntity(override val eid: Int) : Entity {
  val workspaceHostId: HostId by hostIdAttr
  val smartModeReason: SmartModeInitiationReason? by smartModeAttr

  /** The name it was published with; else the name of its first root folder. */
  val name: String?
    get() = nameAttr.get(this) ?: SharedWorkspaceRootEntity.all().firstOrNull()?.dirAddress?.path?.value?.let { Path.of(it).fileName?.toString() }

  fun startSmartMode(changeScope: ChangeScope, reason: SmartModeInitiationReason) {
    smartModeAttr.set(this, reason)
  }

  companion object : EntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    val idAttr = requiredValue<WorkspaceId>("workspaceId")
    val hostIdAttr = requiredValue<HostId>("workspaceHostId")
    val nameAttr = optionalValue<String>("name")
    val addressAttr = optionalValue<DirectAccessAddress>("directAccessAddress")
    val smartModeAttr = optionalValue<SmartModeInitiationReason>("smartMode")
  }
}

val WorkspaceEntity.workspaceId: WorkspaceId get() = WorkspaceEntity.idAttr.get(this)
val WorkspaceEntity.directAccessAddress: DirectAccessAddress? get() = WorkspaceEntity.addressAttr.get(this)

fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.all().firstOrNull()

/** What the workspace server publishes: the workspace and who may join it. */
data class PublishingWorkspaceDataEntity(override val eid: Int) : Entity {
  val workspace: WorkspaceEntity by workspaceAttr
  var authorizers: List<AuthorizerSpec> by authorizersAttr

  companion object : EntityType<PublishingWorkspaceDataEntity>(PublishingWorkspaceDataEntity::class, ::PublishingWorkspaceDataEntity) {
    val workspaceAttr = requiredValue<WorkspaceEntity>("workspace")
    val authorizersAttr = requiredValue<List<AuthorizerSpec>>("authorizers")
  }
}

suspend fun waitForWorkspacePublishingData(): PublishingWorkspaceDataEntity = waitForNotNull { PublishingWorkspaceDataEntity.all().firstOrNull() }

data class FusApiEntity(override val eid: Int) : Entity {
  val api: FusApi by apiAttr
  val kind: FusApiKind by kindAttr
  val workspace: UID by workspaceAttr

  companion object : EntityType<FusApiEntity>(FusApiEntity::class, ::FusApiEntity) {
    val apiAttr = requiredValue<FusApi>("api")
    val kindAttr = requiredValue<FusApiKind>("kind")
    val workspaceAttr = requiredValue<UID>("workspace")
  }
}

/** Records the channel, and registers on it the groups that plugins already contributed for its kind. */
@Suppress("UNCHECKED_CAST")
fun ChangeScope.createFusApiEntity(api: FusApi, kind: FusApiKind, workspace: UID) {
  FusApiEntity.new {
    it[FusApiEntity.apiAttr] = api
    it[FusApiEntity.kindAttr] = kind
    it[FusApiEntity.workspaceAttr] = workspace
  }
  (db.meta["fusGroups"] as? List<Pair<FusApiKind, com.jetbrains.fus.reporting.schema.EventLogGroup>>)
    ?.filter { it.first == kind }?.forEach { api.eventLogger.register(it.second) }
}

@Serializable
private class StoredEntity(val type: String, val values: Map<String, JsonElement>)

/**
 * Loads the entities saved under [key] from `<storage>/<name>.json` into the current kernel, runs
 * [body], then saves the entities of registered durable types that carry [key], even when [body] fails.
 */
@Suppress("UNCHECKED_CAST")
suspend fun withLocalDbStorage(name: String, key: StorageKey, storage: LocalStorage, serialization: Serialization,
                               body: suspend (CoroutineScope) -> Unit) {
  val file = storage.dir.resolve("$name.json")
  val listSerializer = ListSerializer(StoredEntity.serializer())
  if (Files.exists(file)) {
    val stored = serialization.json.decodeFromString(listSerializer, Files.readString(file))
    change {
      for (entity in stored) {
        val type = entityType(Class.forName(entity.type).kotlin as kotlin.reflect.KClass<Entity>)
        type.new { builder ->
          builder[Durable.storageKeyAttr] = key
          for (attribute in type.attributes) {
            val value = entity.values[attribute.name] ?: continue
            (attribute as com.jetbrains.rhizomedb.Attributes<*>.Attribute<Any?>)
              .set(builder.entity, serialization.json.decodeFromJsonElement(attribute.serializer as KSerializer<Any?>, value))
          }
        }
      }
    }
  }
  try {
    coroutineScope { body(this) }
  }
  finally {
    val registered = registeredEntityTypes(db())
    val entities = db().dump { Durable.storageKeyAttr.get(it) == key }.filter { it.first in registered }.map { (type, values) ->
      StoredEntity(type.entityClass.java.name, values.filterKeys { it.serializer != null }.map { (attribute, value) ->
        attribute.name to serialization.json.encodeToJsonElement(attribute.serializer as KSerializer<Any?>, value)
      }.toMap())
    }
    Files.createDirectories(storage.dir)
    Files.writeString(file, serialization.json.encodeToString(listSerializer, entities))
  }
}
