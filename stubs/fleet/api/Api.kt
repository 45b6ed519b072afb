// Stand-in for the editor platform's public ids and addresses (fleet.api).
package fleet.api

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class HostId(val uid: UID)

@Serializable
data class UserId(val uid: UID)

@Serializable
data class WorkspaceId(val uid: UID)

/** A path as the protocol passes it: one string, iterated as its single element. */
@Serializable
data class ProtocolPath(val value: String) : Iterable<String> {
  override fun iterator(): Iterator<String> = listOf(value).iterator()

  companion object {
    fun of(path: String): ProtocolPath = ProtocolPath(path)
  }
}

@Serializable
data class FileAddress(val hostId: HostId, val path: ProtocolPath)
