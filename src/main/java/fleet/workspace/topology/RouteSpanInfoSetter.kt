/*
 * Builds a span initializer that tags a tracing span with the connection route, written as a
 * string.
 */
package fleet.workspace.topology

import fleet.tracing.SpanInfoBuilder
import fleet.util.UID

private class RouteSpanInfoSetter(private val route: UID) : (SpanInfoBuilder) -> Unit {
  override fun invoke(span: SpanInfoBuilder) {
    span["route"] = route.toString()
  }
}

internal fun connectionRouteSpan(route: UID): (SpanInfoBuilder) -> Unit = RouteSpanInfoSetter(route)
