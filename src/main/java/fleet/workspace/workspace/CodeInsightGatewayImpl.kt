/*
 * Serves code-insight subscriptions by feeding the kernel's subscription events through
 * codeInsightLog and passing on only the update that each of its items carries. The event types
 * pair each update with its source: a reset with the whole database, a transaction with its
 * change.
 */
package fleet.workspace.workspace

import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.DB
import fleet.api.workspace.CodeInsightGateway
import fleet.api.workspace.CodeInsightUpdate
import fleet.kernel.kernel
import fleet.kernel.subscriptionEvents
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The update is abstract so that each subclass narrows it: a Reset can only carry a reset update,
 * a Transaction only a transaction update.
 */
sealed class CodeInsightSubscriptionEvent {
  abstract val update: CodeInsightUpdate

  class Reset(val db: DB, override val update: CodeInsightUpdate.Reset) : CodeInsightSubscriptionEvent()
  class Transaction(val change: Change, override val update: CodeInsightUpdate.Transaction) : CodeInsightSubscriptionEvent()
}

class CodeInsightGatewayImpl(private val pluginScope: PluginScope) : CodeInsightGateway {
  companion object {
    val log: KLogger = KLoggers.logger(CodeInsightGatewayImpl::class)
  }

  /**
   * Each call makes a new subscription through the kernel found in the plugin scope's coroutine
   * context.
   */
  override suspend fun subscribe(): Flow<CodeInsightUpdate> =
    codeInsightLog(pluginScope.coroutineContext.kernel.subscriptionEvents()).map { it.update }
}
