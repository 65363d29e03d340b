/*
 * Declares an empty internal singleton object with no members.
 */
package fleet.workspace.topology

internal object TopologyWorker
