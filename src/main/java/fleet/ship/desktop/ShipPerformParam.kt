/*
 * String keys for named parameters: settings scope and value, host ID, project path, and three
 * test-action inputs.
 */
package fleet.ship.desktop

object ShipPerformParam {
  const val SETTINGS_SCOPE = "settingsScope"
  const val SETTINGS_VALUE = "settingsValue"
  const val HOST_ID = "hostId"
  const val PROJECT_PATH = "projectPath"
  const val TEXT_TEST_ACTION_PARAM = "text"
  const val FOCUS_TREE_PATH_TEST_ACTION_PARAM = "focusTreePath"
  const val TRIGGER_TEST_ACTION_PARAM = "trigger"
}
