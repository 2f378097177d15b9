/*
 * Pairs the text that suggest prints with the number of keep rules that text holds.
 */
package com.android.tools.r8.assistant.cli;

/** The text that suggest prints, and how many keep rules it holds. */
final class SuggestResult {

  final String text;
  final int ruleCount;

  SuggestResult(String text, int ruleCount) {
    this.text = text;
    this.ruleCount = ruleCount;
  }
}
