package de.zentevex.mqttfx.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class TopicsScanner {

    /**
     * Any characters of one level: "+" matches a whole level whatever it holds. The string is used
     * as a replaceAll replacement, so it holds no backslash or dollar sign.
     */
    public static final String ALLOWED_CHARS_PATTERN = "[^/]*";
    /**
     * This is used inside a regex, not a replacement, so it needs only single escaping; in ",.-:"
     * the ".-:" forms a character range. The backslash keeps a character escaped in compilePattern
     * with its level.
     */
    public static final String REPLACE_ALLOWED_CHARS_PATTERN = "[\\w\\s,.-:()%~\\\\]*";

    private static final ConcurrentHashMap<String, Pattern> PATTERN_CACHE = new ConcurrentHashMap<>();

    public static Pattern patternFor(String f) {
        // Compiled patterns are cached per filter string and the cache never shrinks, so each
        // distinct filter stays in memory.
        return PATTERN_CACHE.computeIfAbsent(f, (filter) -> Pattern.compile(compilePattern(filter)));
    }

    public static String compilePattern(String f) {
        // "$0" in the replacement re-inserts the match, so each regex special character (but "+"
        // and "#") becomes e.g. "\." and matches only itself, all in one pass.
        String compiledPattern = f.replaceAll("[\\\\.\\[\\]{}*?^|$]",  "\\\\" + "$" + "0");
        compiledPattern = compiledPattern.replaceAll("\\(",  "\\\\" + "(");
        compiledPattern = compiledPattern.replaceAll("\\)",  "\\\\" + ")");
        // special case for start wildcard char
        compiledPattern = compiledPattern.replaceAll("^\\+/", "^" + ALLOWED_CHARS_PATTERN + "/");
        // special case for end "all" wildcard char
        compiledPattern = compiledPattern.replaceAll("/\\+/#$",
                                "/(" + ALLOWED_CHARS_PATTERN + "|" + ALLOWED_CHARS_PATTERN + "/.*)");
        // no wildcard at beginning and not at end, replace
        compiledPattern = compiledPattern.replaceAll("\\+/", ALLOWED_CHARS_PATTERN + "/");
        // no wildcard at end
        compiledPattern = compiledPattern.replaceAll("\\+$",  ALLOWED_CHARS_PATTERN + "[^/]+");
        // no wildcard in middle, only at end
        compiledPattern = compiledPattern.replaceAll("/" + "(" + REPLACE_ALLOWED_CHARS_PATTERN + ")" +
                "/#$", "/($1|$1/.*)");
        // This handles a filter like "a/#": it matches "a" itself or anything under "a/".
        compiledPattern =
                compiledPattern.replaceAll("(" + REPLACE_ALLOWED_CHARS_PATTERN + ")" + "/#$", "($1|$1/.*)");
        // special case for start all wildcard char
        compiledPattern = compiledPattern.replaceAll("^#$",".*");
        return compiledPattern;
    }

    /**
     * Returns every filter that matches the whole topic, in the order given by the collection.
     */
    public static List<String> findMatchingTopics(Collection<String> filters, String topic) {
        List<String> topicFilters = new ArrayList<>(filters);
        return topicFilters.stream().filter(f -> {
            final Pattern pattern = patternFor(f);
            return pattern.matcher(topic).matches();
        }).collect(Collectors.toList());
    }

    /**
     * Checks for a "+" or "#" anywhere in the string, not only at level boundaries.
     */
    public static boolean isWildcardTopic(String topic) {
        // see if subscribe contains wildcard
        return topic.contains("+") || topic.contains("#");
    }

}
