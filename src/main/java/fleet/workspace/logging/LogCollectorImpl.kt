package fleet.workspace.logging

import fleet.api.workspace.LogCollector

/**
 * The workspace's log collector: its logs directory travels in the service meta it is registered with.
 */
class LogCollectorImpl : LogCollector
