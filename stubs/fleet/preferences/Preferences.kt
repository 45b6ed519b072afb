// Stand-in for the editor platform's start-up preferences (fleet.preferences), read from system properties.
package fleet.preferences

/** The frontend shares the workspace kernel instead of connecting to the workspace server. */
fun isFleetShortCircuitMode(): Boolean = System.getProperty("fleet.shortCircuit").toBoolean()

/** Windows hand out their test data. */
fun isFleetTestMode(): Boolean = System.getProperty("fleet.testMode").toBoolean()
