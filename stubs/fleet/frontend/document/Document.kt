// Stand-in for the frontend's documents (fleet.frontend.document): an open file's text, saved back
// to its file by the document API.
package fleet.frontend.document

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.api.FileAddress
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path

data class DocumentEntity(override val eid: Int) : Entity {
  val fileAddress: FileAddress by fileAddressAttr
  var text: String by textAttr
  var savedText: String by savedTextAttr

  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val fileAddressAttr = requiredValue<FileAddress>("fileAddress")
    val textAttr = requiredValue<String>("text")
    val savedTextAttr = requiredValue<String>("savedText")
  }
}

/** The document of the file at [address], read from disk when first opened. */
fun ChangeScope.openDocument(address: FileAddress): DocumentEntity =
  DocumentEntity.all().firstOrNull { it.fileAddress == address } ?: Files.readString(Path.of(address.path.value)).let { content ->
    DocumentEntity.new {
      it[DocumentEntity.fileAddressAttr] = address
      it[DocumentEntity.textAttr] = content
      it[DocumentEntity.savedTextAttr] = content
    }
  }

interface FrontendDocumentApi {
  suspend fun autoSaveAll()
}

/** Documents of this machine's files: saving writes the file. */
object LocalDocumentApi : FrontendDocumentApi {
  override suspend fun autoSaveAll() {
    val unsaved = change { DocumentEntity.all().filter { it.text != it.savedText }.map { it to it.text } }
    for ((document, text) in unsaved) {
      Files.writeString(Path.of(change { document.fileAddress }.path.value), text)
      change { document.savedText = text }
    }
  }
}

data class FrontendDocumentApiHolder(override val eid: Int) : Entity {
  val api: FrontendDocumentApi by apiAttr

  companion object : EntityType<FrontendDocumentApiHolder>(FrontendDocumentApiHolder::class, ::FrontendDocumentApiHolder) {
    val apiAttr = requiredValue<FrontendDocumentApi>("api")
  }
}

fun ChangeScope.localDocumentApiExt() {
  FrontendDocumentApiHolder.singleOrNull() ?: FrontendDocumentApiHolder.new { it[FrontendDocumentApiHolder.apiAttr] = LocalDocumentApi }
}
