// Stand-in for the platform's usage-statistics API (fleet.reporting.fus.api): holds only what src/main calls.
package fleet.reporting.fus.api

interface FusApi
