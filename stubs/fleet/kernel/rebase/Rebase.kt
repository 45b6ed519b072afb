// Stand-in for the editor platform's kernel replication (fleet.kernel.rebase): a leader owns its
// store; a follower is attached to its leader's store when its client connects.
package fleet.kernel.rebase

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.KernelMiddleware
import fleet.rpc.core.Serialization

class InstructionSet(val name: String)

class InstructionEncoder(val instructionSet: InstructionSet)

fun encoder(instructionSet: InstructionSet): InstructionEncoder = InstructionEncoder(instructionSet)

class LeaderKernelMiddleware(val serialization: Serialization, val encoder: InstructionEncoder) : KernelMiddleware

class FollowerKernelMiddleware(val serialization: Serialization, val encoder: InstructionEncoder) : KernelMiddleware

/** Starts the store's workspace clock once; later calls keep the first start. */
fun ChangeScope.initWorkspaceClock() {
  db.meta.putIfAbsent("workspaceClock", System.currentTimeMillis())
}
