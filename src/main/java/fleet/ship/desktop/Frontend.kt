package fleet.ship.desktop

import fleet.util.logging.KLoggers

/**
 * Private, so only this file can reach this logger.
 */
private object Frontend {
  val logger = KLoggers.logger(Frontend::class)
}
