/*
 * Mirrors the editor config that a backend service computes for each open editor into a shared,
 * read-only document, but only for files below a directory that has code style settings. A watcher
 * entity for `.idea/codeStyleSettings.xml` is registered first, then a worker turns every editor
 * into a key holding the editor, its file address, its service and the hashes of editor configs in
 * its parent directories. Each new key triggers a load from the service, and a change block then
 * deletes, creates or updates the mirrored config.
 */
package fleet.workspace.plugins.editorconfig

import andel.AnchorStorage
import andel.editor.overwriteOperation
import andel.text.Text
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.parents
import fleet.common.EditorConfigService
import fleet.common.document.ChangeDocument
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorConfigEntity
import fleet.common.document.EditorEntity
import fleet.common.document.createEmptyEditLog
import fleet.common.document.documentFileEntity
import fleet.common.fs.Pattern
import fleet.common.services.singleService
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.shared
import fleet.kernel.sharedCascadeDelete
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.mapNotNull
import fleet.rpc.client.durable
import fleet.util.Random
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal val logger: KLogger by lazy { KLoggers.logger(ConfigBackendWatcherEntity::class) }

fun ContributionScope.subscribeForEditorConfigFromBackendOnDocumentCreation() {
    // Declares the file-path suffix to watch, so the settings file can be tracked.
    new(ConfigBackendWatcherEntity::class) {
        filePathSuffix = listOf(Pattern(".idea", "codeStyleSettings.xml"))
    }
    worker("subscribe for editor config from backend") {
        val editorConfigsContentsFlow = each<EditorEntity>()
            .mapNotNull { editorEntity ->
                val documentFileEntity = editorEntity.document.documentFileEntity ?: return@mapNotNull null
                val fileAddress = documentFileEntity.fileAddress
                // only files below a directory with code style settings are tracked
                if (!fileAddress.parents.any { parent ->
                        lookupOne(CodeStyleSettingsEntity::directoryAddress, parent) != null
                    }) return@mapNotNull null

                // One entry per parent directory, null where that directory has no editor config.
                // The list is part of the emitted value, so a change in any parent's config gives
                // a new value to collect.
                val editorConfigHashes = fileAddress.parents.map { parent ->
                    EditorConfigEntity.fileAddressAttr.entity(parent)?.editorConfigDocument?.documentFileEntity?.hashToOverwrite
                }.toList()
                // Editors without an `EditorConfigService` yield no key and are never loaded.
                val service = editorEntity.singleService<EditorConfigService>() ?: return@mapNotNull null

                Triple(
                    editorEntity,
                    fileAddress,
                    service,
                ) to editorConfigHashes
            }

        // The hashes are only needed to make the key change; the work below uses just the editor,
        // address and service.
        editorConfigsContentsFlow.collect { (idAddressService, _) ->
            val (editorEntity, fileAddress, service) = idAddressService
            // Loading happens before the change block, so the transaction only applies an already
            // fetched result.
            val newEditorConfig = durable {
                service.loadEditorConfig(editorEntity.document)
            }
            change {
                // A null load means the backend has no config for this document, so the old
                // mirrored document is deleted and nothing is created.
                if (newEditorConfig == null) {
                    val oldBackendEditorConfig = lookupOne(BackendEditorConfig::document, editorEntity.document)
                    if (oldBackendEditorConfig != null) {
                        delete(oldBackendEditorConfig.editorConfig.editorConfigDocument)
                    }
                    return@change
                }
                val oldBackendEditorConfig = lookupOne(BackendEditorConfig::document, editorEntity.document)
                if (oldBackendEditorConfig == null) {
                    createBackendEditorConfig(newEditorConfig, fileAddress, service, editorEntity.document)
                }
                else {
                    // The address is rewritten on every update so the mirror follows a document
                    // whose file address changed.
                    oldBackendEditorConfig.editorConfig.fileAddress = fileAddress
                    updateText(oldBackendEditorConfig, newEditorConfig)
                }
            }
        }
    }
}

/**
 * Builds the read-only document, its config entity and the link entity together inside one shared
 * block.
 */
private fun ChangeScope.createBackendEditorConfig(newEditorConfig: String, fileAddress: FileAddress, service: EditorConfigService, documentEntity: DocumentEntity) {
    shared {
        val entity = DocumentEntity.new {
            it[DocumentEntity.textAttr] = Text.makeText(newEditorConfig)
            it[DocumentEntity.writableAttr] = false
            it[DocumentEntity.editLogAttr] = createEmptyEditLog()
            it[DocumentEntity.sharedAnchorStorageAttr] = AnchorStorage.empty()
        }
        // Registers a cascading delete between the service and the new document.
        sharedCascadeDelete(service, entity)
        val editorConfigEntity = EditorConfigEntity.new {
            it[EditorConfigEntity.editorConfigDocumentAttr] = entity
            it[EditorConfigEntity.fileAddressAttr] = fileAddress
        }
        newShared(BackendEditorConfig::class) {
            backendService = service
            editorConfig = editorConfigEntity
            document = documentEntity
        }
    }
}

private fun ChangeScope.updateText(backendEditorConfig: BackendEditorConfig, newEditorConfig: String) {
    // The overwrite operation turns the current text into the new text, so the update goes through
    // the document's normal edit path rather than replacing the entity.
    val operation = backendEditorConfig.editorConfig.editorConfigDocument.text.overwriteOperation(newEditorConfig)
    mutate(
        ChangeDocument(
            backendEditorConfig.editorConfig.editorConfigDocument.eid,
            UID.random(),
            operation,
            Random.nextLong()
        )
    )
}

/**
 * Asks the backend by the document's uid, and returns null when it has no config.
 */
private suspend fun EditorConfigService.loadEditorConfig(documentEntity: DocumentEntity): String? {
    return loadEditorConfigForDocument(documentEntity.uid)
}
