/*
 * Dispatches the first argument to the query or suggest command and turns the outcome into an exit
 * code. run does the work and returns the code, so main is the only place that exits the process.
 */
package com.android.tools.r8.assistant.cli;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/** Starts the tool: {@code java -jar r8-assistant.jar <command> [options]}. */
public final class Main {

  public static void main(String[] args) throws IOException {
    System.exit(run(args, System.out, System.err));
  }

  public static int run(String[] args, PrintStream out, PrintStream err) throws IOException {
    List<Command> commands = Arrays.asList(new QueryCommand(), new SuggestCommand());
    // No arguments, or a leading --help, prints the command list and returns 0.
    if (args.length == 0 || args[0].equals("--help")) {
      out.println("Usage: java -jar r8-assistant.jar <command> [options]");
      out.println(" Commands:");
      for (Command command : commands) {
        out.println(String.format("  %-10s %s", command.getName(), command.getDescription()));
      }
      out.println(" Run java -jar r8-assistant.jar <command> --help for the options of a command.");
      return 0;
    }
    List<String> options = Arrays.asList(args).subList(1, args.length);
    for (Command command : commands) {
      if (!command.getName().equals(args[0])) {
        continue;
      }
      // --help anywhere after the command name prints its usage before any option is parsed, so
      // invalid options alongside it are not reported.
      if (options.contains("--help")) {
        out.println(command.getUsage());
        return 0;
      }
      try {
        command.parseArguments(options);
      } catch (CliException e) {
        err.println("Error: " + e.getMessage());
        // Argument errors give exit code 2, the same as an unknown command; all other codes come
        // from the command's run.
        return 2;
      }
      return command.run(out, err);
    }
    err.println("Error: unknown command: " + args[0] + ". Run without arguments to list the commands.");
    return 2;
  }
}
