package fleet.workspace.workspace

import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.DB
import fleet.api.workspace.CodeInsightGateway
import fleet.api.workspace.CodeInsightUpdate
import fleet.kernel.Kernel
import fleet.kernel.SubscriptionEvent
import fleet.kernel.kernel
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

sealed class CodeInsightSubscriptionEvent {
  abstract val update: CodeInsightUpdate

  class Reset(val db: DB, override val update: CodeInsightUpdate.Reset) : CodeInsightSubscriptionEvent()
  class Transaction(val change: Change, override val update: CodeInsightUpdate.Transaction) : CodeInsightSubscriptionEvent()
}

class CodeInsightGatewayImpl(private val pluginScope: PluginScope) : CodeInsightGateway {
  companion object {
    val log: KLogger = KLoggers.logger(CodeInsightGatewayImpl::class)
  }

  override suspend fun subscribe(): Flow<CodeInsightUpdate> =
    codeInsightLog(pluginScope.coroutineContext.kernel.subscriptionEvents()).map { it.update }
}

/**
 * The kernel's change feed as subscription events: First with the current db, then Next per change.
 * The feed keeps only the latest change, so a change that does not start where the last one ended
 * means some were missed: that one becomes a Reset with its db.
 */
internal fun Kernel.subscriptionEvents(): Flow<SubscriptionEvent> = flow {
  var last: DB? = null
  changes.collect { change ->
    emit(when {
      last == null -> SubscriptionEvent.First(change.dbAfter)
      change.dbBefore !== last -> SubscriptionEvent.Reset(change.dbAfter)
      else -> SubscriptionEvent.Next(change)
    })
    last = change.dbAfter
  }
}
