package fleet.ship.desktop

import fleet.util.logging.KLoggers

/**
 * Internal, so the other files of this module log through it.
 */
internal object Frontend {
  val logger = KLoggers.logger(Frontend::class)
}
