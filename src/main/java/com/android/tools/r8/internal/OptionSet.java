/*
 * Declares a command's options and parses an argument array in one pass, calling each option's
 * handler on the target as the option is met. Names match exactly, in registration order, so the
 * first option registered under a name wins. A flag takes no value. A value option consumes the
 * next argument whatever it looks like.
 */
package com.android.tools.r8.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The options of one command, applied to a target of type T as they are parsed.
 *
 * <p>Problems, such as an unknown option or a missing value, are reported to the errors consumer
 * and parsing goes on, so a caller can collect them all.
 */
public class OptionSet<T> {

  /** An option with a value (argName is then set) or a flag (argName is null). */
  public static final class Option<T> {
    final String name;
    final String argName;
    final String text;
    final BiConsumer<T, String> handler;

    public Option(String name, String argName, String text, BiConsumer<T, String> handler) {
      this.name = name;
      this.argName = argName;
      this.text = text;
      this.handler = handler;
    }
  }

  final String header;
  final List<Option<T>> options = new ArrayList<>();

  public OptionSet(String header) {
    this.header = header;
  }

  public OptionSet<T> addOption(
      String name, String argName, String text, BiConsumer<T, String> handler) {
    return addOption(new Option<>(name, argName, text, handler));
  }

  public OptionSet<T> addOption(String name, String text, Consumer<T> handler) {
    // This wraps a target-only handler so flags share the BiConsumer form. The value it receives
    // is always null.
    return addOption(new Option<T>(name, null, text, (target, value) -> handler.accept(target)));
  }

  public OptionSet<T> addOption(Option<T> option) {
    options.add(option);
    return this;
  }

  public void parse(String[] args, T target, Consumer<String> errors) {
    // For example, if --out takes a value, {"--out", "--help"} passes "--help" as the value of
    // --out. {"x", "--out"} reports "Unknown option: x" and then a missing value.
    for (int i = 0; i < args.length; i++) {
      Option<T> option = find(args[i]);
      if (option == null) {
        errors.accept("Unknown option: " + args[i]);
      } else if (option.argName == null) {
        option.handler.accept(target, null);
      } else if (i + 1 < args.length) {
        // The pre-increment consumes the value, so the loop does not read it as an option.
        option.handler.accept(target, args[++i]);
      } else {
        errors.accept("Missing value for " + option.name + ": pass " + option.name + " " + option.argName + ".");
      }
    }
  }

  private Option<T> find(String name) {
    for (Option<T> option : options) {
      if (option.name.equals(name)) {
        return option;
      }
    }
    return null;
  }
}
