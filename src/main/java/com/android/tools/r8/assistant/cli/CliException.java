/*
 * Checked exception that carries a command-line error message, optionally wrapping the exception
 * that caused it.
 */
package com.android.tools.r8.assistant.cli;

public final class CliException extends Exception {

  public CliException(String message) {
    super(message);
  }

  public CliException(String message, Exception cause) {
    super(message, cause);
  }
}
