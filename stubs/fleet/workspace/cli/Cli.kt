// Stand-in for the workspace command line (fleet.workspace.cli); Clikt does the parsing.
package fleet.workspace.cli

import com.github.ajalt.clikt.core.CoreCliktCommand
import com.github.ajalt.clikt.core.PrintHelpMessage
import com.github.ajalt.clikt.core.parse
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.multiple
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** The folders and files to open. */
open class WorkspaceCommand : CoreCliktCommand(name = "workspace") {
  val paths: List<String> by argument(help = "folders and files to open").multiple()

  override fun run() = Unit
}

object EnableSmartModeOption {
  operator fun provideDelegate(thisRef: WorkspaceCommand, property: KProperty<*>): ReadOnlyProperty<WorkspaceCommand, Boolean> =
    thisRef.option("--enable-smart-mode", help = "start smart mode with the workspace").flag().provideDelegate(thisRef, property)
}

val enableSmartModeOption = EnableSmartModeOption

sealed interface ParseResult<out C> {
  data class CommandHelp(val help: String) : ParseResult<Nothing>
  data class ParsedCommand<C>(val command: C) : ParseResult<C>
}

/** Parses [argv] into [command]; a help request prints the help, as a command line does, and yields it. */
fun <C : WorkspaceCommand> parseCommand(command: C, argv: List<String>): ParseResult<C> =
  try {
    command.parse(argv)
    ParseResult.ParsedCommand(command)
  }
  catch (e: PrintHelpMessage) {
    ParseResult.CommandHelp(command.getFormattedHelp().orEmpty().also { println(it) })
  }
