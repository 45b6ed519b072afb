// Stand-in for the UI framework's components (noria.ui.components).
package noria.ui.components

/** The test key of a text input's focus node. */
const val TEXT_INPUT_FOCUS_REF_TEST_KEY = "textInput"
