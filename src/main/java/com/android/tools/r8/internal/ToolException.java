/*
 * Checked exception carrying a message, optionally with an IOException as its cause.
 */
package com.android.tools.r8.internal;

import java.io.IOException;

public final class ToolException extends Exception {

  public ToolException(String message) {
    super(message);
  }

  public ToolException(String message, IOException cause) {
    super(message, cause);
  }
}
