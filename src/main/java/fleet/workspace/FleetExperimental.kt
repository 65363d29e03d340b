package fleet.workspace

/**
 * Marks the workspace start steps whose shape may still change.
 */
@RequiresOptIn
annotation class FleetExperimental
