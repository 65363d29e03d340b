package fleet.workspace.undo

import fleet.api.FileAddress
import fleet.common.document.DeletedDocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.user.UserEntity
import fleet.util.UID
import kotlin.reflect.KProperty1

internal val userProp: KProperty1<UserEntity, UID> = userUidProperty
internal val deletedDocumentProp: KProperty1<DeletedDocumentEntity, UID> = DeletedDocumentEntity::documentId
internal val documentFileProp: KProperty1<DocumentFileEntity, FileAddress> = DocumentFileEntity::fileAddress
internal val changedDocumentFileProp = documentFileProp
internal val charsetDocumentFileProp = documentFileProp
