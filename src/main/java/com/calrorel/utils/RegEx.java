/*
 * Runs java.util.regex searches over a string: each method compiles the pattern anew, then walks
 * non-overlapping matches left to right with Matcher.find, returning them as strings or Spans, or
 * building a replaced string. The callback form of replace assembles its output from the text
 * between matches and the strings a Replace returns.
 */
package com.calrorel.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Performs regex based queries on strings. This can be used to scan strings
 * for certain patterns and return them if any are found. This also makes it
 * easy to replace each instance of a regex pattern in a string with new strings.
 */
public final class RegEx {

  /**
   * For the given regular expression and string, returns a list of {@link Span}
   * objects representing the matching substrings.
   *
   * @param regEx the regular expression.
   * @param matchToString the string to search for matches.
   *
   * @return list of found spans. {@code null} if no matches found at all.
   */
  public static List<Span> spansForMatches(String regEx, String matchToString) {
    Pattern pattern = Pattern.compile(regEx);
    Matcher matcher = pattern.matcher(matchToString);

    // Stays null until the first match, so no match gives null rather than an empty list; callers
    // must check for null.
    List<Span> matches = null;

    while (matcher.find()) {

      if (matches == null) {
        matches = new ArrayList<>();
      }

      matches.add( new Span(matcher.start(), matcher.end(), matcher.group(0)) );
    }

    return matches;
  }

  /**
   * For the given regular expression and string, returns a list of matching substrings.
   *
   * @param regEx the regular expression.
   * @param matchToString the string to search for matches.
   *
   * @return list of found matches. {@code null} if no matches found at all.
   */
  public static List<String> matches(String regEx, String matchToString) {

    List<String> matches = null;

    // A null pattern or input gives null here instead of an exception.
    if (regEx != null && matchToString != null) {
      Pattern pattern = Pattern.compile(regEx);
      Matcher matcher = pattern.matcher(matchToString);

      while (matcher.find()) {

        if (matches == null) {
          matches = new ArrayList<>();
        }

        matches.add(matcher.group(0));
      }
    }

    return matches;
  }

  /**
   * For the given regular expression and string, returns the first matching substring.
   *
   * @param regEx the regular expression.
   * @param matchToString the string to search for matches.
   *
   * @return the first matching substring, or {@code null} if no matching substring is found.
   */
  public static String firstMatch(String regEx, String matchToString) {

    List<String> matches = matches(regEx, matchToString);

    return matches != null && matches.size() > 0 ? matches.get(0) : null;
  }

  public static String replace(String regEx, String matchToString, String replaceString) {
    Pattern pattern = Pattern.compile(regEx);
    Matcher matcher = pattern.matcher(matchToString);

    // replaceAll reads $ and backslash in replaceString as group references and escapes, so a
    // literal $ must be escaped.
    return matcher.replaceAll(replaceString);
  }

  public static String replace(String regEx, String searchString, Replace replace) {
    Pattern linkPattern = Pattern.compile(regEx);
    Matcher linkPatternMatcher = linkPattern.matcher(searchString);

    List<String> stringStructure = new ArrayList<String>();

    int cursor = 0;
    // Each match adds the text since the previous match, then the callback's replacement; cursor
    // marks where unmatched text resumes. "a1b2" with \d and a callback returning "#" gives pieces
    // a, #, b, # and output "a#b#". The callback's string goes in as is, unlike replaceAll.
    while (linkPatternMatcher.find()) {

      stringStructure.add(
          searchString.substring(cursor, linkPatternMatcher.start()));

      stringStructure.add(replace.replaceFor(linkPatternMatcher.group()));

      cursor = linkPatternMatcher.end();
    }

    // Appends the tail after the last match; with no match this is the whole input.
    if (cursor != searchString.length()) {
      stringStructure.add(
          searchString.substring(cursor, searchString.length()));
    }

    String outputString = "";
    for(int i = 0; i < stringStructure.size(); ++i) {
      outputString += stringStructure.get(i);
    }

    return outputString;
  }
  public static interface Replace {
    String replaceFor(String match);
  }

  /**
   * Represents a span of contiguous characters in a string that match a regular
   * expression and its associated matched string.
   */
  public static final class Span {
    /**
     * start is inclusive and end exclusive, as Matcher reports them, so end - start is the match
     * length.
     */
    public final int start;
    public final int end;
    public final String match;

    public Span(int start, int end, String match) {
      super();
      this.start = start;
      this.end = end;
      this.match = match;
    }
  }
}
