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
import kotlinx.coroutines.flow.onSubscription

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
 * The kernel's change feed as subscription events: First with the db when the subscriber joins,
 * then Next per later change, from the kernel's log, which skips none.
 */
internal fun Kernel.subscriptionEvents(): Flow<SubscriptionEvent> = flow {
  var last: DB? = null
  log.onSubscription { emit(changes.value) }.collect { change ->
    val seen = last
    when {
      seen == null -> emit(SubscriptionEvent.First(change.dbAfter))
      // committed before the first db was read, so already in it
      change.dbAfter.tx <= seen.tx -> return@collect
      else -> emit(SubscriptionEvent.Next(change))
    }
    last = change.dbAfter
  }
}
