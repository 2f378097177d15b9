/*
 * Builds the --help flag for any option set, and renders an option set's usage text from its
 * header and its options in registration order.
 */
package com.android.tools.r8.internal;

import java.util.function.Consumer;

/** The {@code --help} option and the usage text of an option set. */
public final class HelpOptions {

  private HelpOptions() {}

  public static <T> OptionSet.Option<T> helpOption(Consumer<T> handler) {
    // With a null argName, --help is a flag, so parse calls the handler with no value and the
    // handler receives only the target.
    return new OptionSet.Option<>(
        "--help", null, "Print this help.", (target, value) -> handler.accept(target));
  }

  /** The option set's header, then one line an option: its name, value and text. */
  public static String formatUsage(OptionSet<?> options) {
    StringBuilder usage = new StringBuilder(options.header);
    for (OptionSet.Option<?> option : options.options) {
      String name = option.argName == null ? option.name : option.name + " " + option.argName;
      // Names are padded to 20 columns before the text, and a longer name pushes the text right
      // rather than wrapping.
      usage.append(String.format("\n  %-20s %s", name, option.text));
    }
    return usage.toString();
  }
}
