// Stand-in for the platform's logging (fleet.util.logging): hands on to kotlin-logging.
package fleet.util.logging

import kotlin.reflect.KClass

typealias KLogger = mu.KLogger

object KLoggers {
  fun logger(c: KClass<*>): KLogger = mu.KotlinLogging.logger(c.java.name)
  fun logger(owner: () -> Unit): KLogger = mu.KotlinLogging.logger(owner)
}
