/*
 * Turns a stream of database subscription events into code-insight updates. On a first or reset
 * event it snapshots the located documents, the editors over located documents and the workspace
 * client clock from one database value. On each applied transaction it compares the change's
 * before and after snapshots through the helpers below to build editor, profile, save and
 * text-change events. Failed transactions yield an empty update that still carries the origin;
 * rejected transactions and changes with no transaction result are dropped by mapNotNull.
 */
package fleet.workspace.workspace

import andel.operation.compose
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.attribute
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entityType
import com.jetbrains.rhizomedb.impl.entity
import com.jetbrains.rhizomedb.q
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightDocumentId
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.CodeInsightEvent
import fleet.api.workspace.CodeInsightUpdate
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.common.document.DocumentCodeProfileEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.EditorEntity
import fleet.common.document.SharedChangeDocument
import fleet.common.document.documentCodeProfile
import fleet.common.document.location
import fleet.common.document.timestamp
import fleet.common.document.version
import fleet.kernel.SubscriptionEvent
import fleet.kernel.byUid
import fleet.kernel.byUidOrNull
import fleet.kernel.rebase.TransactionResult
import fleet.kernel.rebase.TransactionResultKey
import fleet.kernel.rebase.WorkspaceClockEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

fun codeInsightLog(log: Flow<SubscriptionEvent>): Flow<CodeInsightSubscriptionEvent> {
  return log.mapNotNull { value ->
    when (value) {
      is SubscriptionEvent.First,
      is SubscriptionEvent.Reset -> {
        // Each document is paired with its code profile, and any document whose profile is missing
        // or has no location is skipped, so a reset lists only documents with a location.
        val documents: List<CodeInsightDocument> = value.db.asOf {
          DocumentEntity.all().associateWith { documentEntity ->
            entity(DocumentCodeProfileEntity.documentAttr, documentEntity)
          }.mapNotNull { (document, documentCodeProfile) ->
            val location = documentCodeProfile?.location
            if (documentCodeProfile != null && location != null) {
              document.asCodeInsightDocument(
                location = location,
                languageId = documentCodeProfile.languageId,
                mediaType = documentCodeProfile.mediaType
              )
            }
            else null
          }
        }
        // Editors whose document has no location are left out.
        val editors = value.db.asOf {
          byEntityType(EditorEntity::class)
            .filter { it.document.location != null }  // todo beautify it
            .map { editorEntity ->
              CodeInsightEditor(editorEntity.uid, CodeInsightDocumentId(editorEntity.document.uid))
            }
        }
        // The clock is read from the same database value as the documents and editors, so all
        // three describe one state.
        val clock = value.db.asOf { WorkspaceClockEntity.clientClock.vectorClock.clock }
        CodeInsightGatewayImpl.log.trace { "documents: $documents" }
        CodeInsightSubscriptionEvent.Reset(
          db = value.db,
          CodeInsightUpdate.Reset(documents, editors, clock)
        )
      }
      is SubscriptionEvent.Next -> {
        val ch = value.change
        when (val result = ch.meta[TransactionResultKey]) {
          is TransactionResult.TransactionApplied -> {

            // Created editors are resolved in dbAfter and closed editors in dbBefore, because an
            // editor entity exists only on that side of the change; the document uid is cast to
            // DocumentEntity and checked for a location.
            val createdEditors = ch.dbAfter.asOf {
              createdEditors(ch).filter { (byUid(it.editor.documentId.id) as DocumentEntity).location != null }
            }
            val closedEditors = ch.dbBefore.asOf {
              closedEditors(ch).filter { (byUid(it.editor.documentId.id) as DocumentEntity).location != null }
            }

            val documentEvents = documentCodeProfileEvents(ch)
            // opened and closed documents are reported by their own events
            val documentChanged = changedDocuments(ch).filter { changedDocument ->
              documentEvents.filterIsInstance<CodeInsightEvent.DocumentOpened>().firstOrNull { openEvent ->
                changedDocument.documentId == openEvent.document.id
              } == null &&
              documentEvents.filterIsInstance<CodeInsightEvent.DocumentClosed>().firstOrNull { closeEvent ->
                changedDocument.documentId == closeEvent.documentId
              } == null
            }
            // The list is built in a fixed order: closed editors, then profile events, then text
            // changes, then opened editors.
            CodeInsightSubscriptionEvent.Transaction(
              ch, CodeInsightUpdate.Transaction(
                closedEditors + documentEvents + documentChanged + createdEditors, result.tx.origin
              )
            )
          }
          is TransactionResult.TransactionFailed -> {
            // A failed transaction still produces an update, with no events but with its origin.
            CodeInsightSubscriptionEvent.Transaction(ch, CodeInsightUpdate.Transaction(emptyList(), origin = result.tx.origin))
          }
          is TransactionResult.TransactionRejected -> null
          null -> null
        }
      }
    }
  }
}

/**
 * Copies the document text into a String and pairs it with the given profile values and the
 * entity's timestamp and version.
 */
internal fun DocumentEntity.asCodeInsightDocument(location: DocumentLocation,
                                                  languageId: LanguageId,
                                                  mediaType: MediaType): CodeInsightDocument {
  return CodeInsightDocument(
    id = CodeInsightDocumentId(uid),
    text = text.charSequence().toString(),
    location = location,
    languageId = languageId,
    mediaType = mediaType,
    timestamp = timestamp,
    version = version
  )
}

/**
 * Only applied transactions are read; anything else returns an empty list. SharedChangeDocument
 * instructions are grouped by document id, and each group's operations are composed in instruction
 * order into one op. For example, two instructions on document A and one on B give two events, A's
 * op being the composition of both.
 */
internal fun changedDocuments(change: Change): List<CodeInsightEvent.DocumentChanged> {
  val transactionResult = change.meta[TransactionResultKey] as? TransactionResult.TransactionApplied
  if (transactionResult != null) {
    val instructions = transactionResult.tx.instructions
    val sharedChangeDocuments = instructions.filterIsInstance<SharedChangeDocument>()
    return sharedChangeDocuments
      .groupBy { it.documentId }
      .mapNotNull { (documentId, instructions) ->
        val opTransform = compose(instructions.map { it.operation })
        change.dbAfter.asOf {
          // Documents that no longer resolve after the change, or that have no location, produce
          // no event.
          val documentEnt = byUidOrNull(documentId) as DocumentEntity?
          if (documentEnt != null && documentEnt.location != null) {
            CodeInsightEvent.DocumentChanged(documentId = CodeInsightDocumentId(documentId),
                                             timestamp = documentEnt.timestamp,
                                             op = opTransform,
                                             newVersion = documentEnt.version)
          }
          else {
            null
          }
        }
      }
  }
  else {
    return emptyList()
  }
}

/**
 * Maps each novelty datom to at most one event, picked by its attribute. The before and after
 * snapshots are compared to tell an open, close or re-target apart. distinct drops repeated equal
 * events.
 */
internal fun documentCodeProfileEvents(change: Change): List<CodeInsightEvent> {
  return change.novelty.mapNotNull { (e, a, _, _, added) ->
    when (a) {
      DocumentCodeProfileEntity.locationAttr.attr -> {
        if (added) {
          when {
            // If the entity already had a location before, the added datom replaces an old value:
            // a non-null new location is a profile change, and a null one closes the document.
            change.dbBefore.q(e, a, null).any() -> {
              change.dbAfter.asOf {
                val dcp = entity(e) as DocumentCodeProfileEntity
                val d = dcp.location
                if (d != null) {
                  CodeInsightEvent.DocumentProfileChanged(
                    documentId = CodeInsightDocumentId(dcp.document.uid),
                    newLocation = d,
                    newLanguageId = dcp.languageId,
                    newMediaType = dcp.mediaType,
                  )
                }
                else {
                  CodeInsightEvent.DocumentClosed(CodeInsightDocumentId(dcp.document.uid))
                }
              }
            }
            else -> {
              // First location for this profile: the document opens, with its full text snapshot.
              change.dbAfter.asOf {
                val dcp = entity(e) as DocumentCodeProfileEntity
                val d = dcp.location
                if (d != null) {
                  CodeInsightEvent.DocumentOpened(dcp.document.asCodeInsightDocument(
                    location = d,
                    languageId = dcp.languageId,
                    mediaType = dcp.mediaType
                  ))
                }
                else null
              }
            }
          }
        }
        else {
          when {
            // A retraction is ignored when the attribute still has a value afterwards, because the
            // matching added datom reports it.
            change.dbAfter.q(e, a, null).any() ->
              // already re-assigned to something
              null
            else -> {
              // Read from dbBefore, since the profile may no longer be resolvable after the
              // retraction.
              change.dbBefore.asOf {
                val documentCodeProfileEntity = entity(e) as DocumentCodeProfileEntity
                CodeInsightEvent.DocumentClosed(CodeInsightDocumentId(documentCodeProfileEntity.document.uid))
              }
            }
          }
        }
      }

      DocumentCodeProfileEntity.languageIdAttr.attr,
      DocumentCodeProfileEntity.mediaTypeAttr.attr -> {
        // Language or media type changes are reported only when the profile has a location both
        // before and after. Transitions where the location appears or disappears come from the
        // location datom as opens or closes.
        if (change.dbAfter.asOf { (entity(e) as? DocumentCodeProfileEntity)?.location != null } &&
            change.dbBefore.asOf { (entity(e) as? DocumentCodeProfileEntity)?.location != null }
        ) {
          change.dbAfter.asOf {
            val dcp = entity(e) as DocumentCodeProfileEntity
            CodeInsightEvent.DocumentProfileChanged(
              documentId = CodeInsightDocumentId(dcp.document.uid),
              newLocation = requireNotNull(dcp.location) { "checked in `if` above" },
              newLanguageId = dcp.languageId,
              newMediaType = dcp.mediaType,
            )
          }
        }
        else {
          null
        }
      }

      DocumentFileEntity::writeCount.attribute() -> {
        // A save counts only when the file entity already existed before; a write count set on a
        // newly created file entity gives no event.
        if (added && change.dbBefore.asOf { entity(e) } != null) {
          change.dbAfter.asOf {
            val documentEnt = (entity(e) as DocumentFileEntity).document
            if (documentEnt != null) {
              CodeInsightEvent.DocumentSaved(
                CodeInsightDocumentId(documentEnt.uid),
                documentEnt.timestamp,
              )
            } else null
          }
        } else null
      }

      DocumentFileEntity::loadError.attribute() -> {
        val oldValue = change.dbBefore.asOf { (entity(e) as? DocumentFileEntity)?.loadError }
        val newValue = change.dbAfter.asOf { (entity(e) as? DocumentFileEntity)?.loadError }
        // Any change in error state, set, cleared or replaced, re-sends the profile.
        // lockedReadonly is true exactly while a load error is present, and no event is made when
        // the document, profile or location is missing.
        if (newValue != oldValue) {
          change.dbAfter.asOf {
            val document = (entity(e) as? DocumentFileEntity)?.document
            val dcp = document?.documentCodeProfile
            val dcpl = dcp?.location
            if (document != null && dcp != null && dcpl != null) {
              CodeInsightEvent.DocumentProfileChanged(
                documentId = CodeInsightDocumentId(document.uid),
                newLocation = dcpl.copy(lockedReadonly = newValue != null),
                newLanguageId = dcp.languageId,
                newMediaType = dcp.mediaType,
              )
            } else null
          }
        } else null
      }

      else -> null
    }
  }.distinct()
}

/**
 * An editor is closed when its entity-type datom for EditorEntity is retracted. It is resolved in
 * dbBefore because its attributes are gone afterwards.
 */
internal fun closedEditors(change: Change): List<CodeInsightEvent.EditorClosed> =
  change.dbBefore.asOf {
    change.novelty.mapNotNull { (e, a, v, _, added) ->
      if (a != Entity.type.attr || added || v != entityType(EditorEntity::class))
        null
      else {
        val editorEntity = entity(e) as EditorEntity
        CodeInsightEvent.EditorClosed(CodeInsightEditor(editorEntity.uid, CodeInsightDocumentId(editorEntity.document.uid)))
      }
    }
  }

/**
 * An editor opens when its entity-type datom for EditorEntity is added, and it is read from
 * dbAfter where it exists.
 */
internal fun createdEditors(change: Change): List<CodeInsightEvent.EditorOpened> =
  change.dbAfter.asOf {
    change.novelty.mapNotNull { (e, a, v, _, added) ->
      if (a != Entity.type.attr || !added || v != entityType(EditorEntity::class))
        null
      else {
        val editorEntity = entity(e) as EditorEntity
        CodeInsightEvent.EditorOpened(CodeInsightEditor(editorEntity.uid, CodeInsightDocumentId(editorEntity.document.uid)))
      }
    }
  }
