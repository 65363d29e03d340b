// Stand-in for the platform's ship install hooks (fleet.common.ship): holds only what src/main calls.
package fleet.common.ship

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker

/** Runs [hook] once, after the contribution is committed. */
fun ContributionScope.postInstallHook(hook: suspend () -> Unit) = worker("post install hook") { hook() }
