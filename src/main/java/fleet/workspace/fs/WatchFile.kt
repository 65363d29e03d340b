package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.common.document.OpenCloseTextDocumentRequest
import kotlinx.coroutines.channels.SendChannel

/**
 * Opens the file, or reloads it when it is open already; the watch loop closes it when it goes.
 */
internal suspend fun watchFile(fileAddress: FileAddress, channel: SendChannel<OpenCloseTextDocumentRequest>) {
  // send suspends while the channel cannot take the request yet.
  channel.send(OpenCloseTextDocumentRequest.Open(fileAddress))
}
