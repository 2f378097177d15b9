/*
 * A checked exception for a keep rule file that cannot be parsed. It carries only a message and no
 * cause.
 */
package com.android.tools.r8.assistant.cli;

/** A keep rule file that does not parse; the message names the file and line. */
final class RuleParseException extends Exception {

  RuleParseException(String message) {
    super(message);
  }
}
