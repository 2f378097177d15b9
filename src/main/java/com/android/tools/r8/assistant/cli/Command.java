/*
 * Declares the contract of a tool command: Main matches getName against the first argument, calls
 * parseArguments with the rest, and then calls run, whose result becomes the exit code.
 */
package com.android.tools.r8.assistant.cli;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

/** A command of the tool: it parses its own options, then runs and returns the exit code. */
public abstract class Command {

  public abstract String getName();

  public abstract String getDescription();

  public abstract String getUsage();

  public abstract void parseArguments(List<String> args) throws CliException;

  public abstract int run(PrintStream out, PrintStream err) throws IOException;
}
