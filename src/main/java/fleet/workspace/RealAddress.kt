/*
 * Holds a host and a port as one value compared by both fields.
 */
package fleet.workspace

data class RealAddress(val host: String, val port: Int)
