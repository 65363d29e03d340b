/*
 * Exposes two entity attributes as typed property references, so code in this package can pass
 * them where a KProperty1 is expected.
 */
package fleet.workspace.undo

import fleet.api.FileAddress
import fleet.common.document.DeletedDocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.util.UID
import kotlin.reflect.KProperty1

internal val deletedDocumentProp: KProperty1<DeletedDocumentEntity, UID> = DeletedDocumentEntity::documentId
internal val documentFileProp: KProperty1<DocumentFileEntity, FileAddress> = DocumentFileEntity::fileAddress
