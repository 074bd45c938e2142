/*
 * Checks TopicsScanner against MQTT-style filters. findMatchingTopics returns the matching filters
 * in their list order. A '+' matches exactly one level and '#' matches the rest, including the
 * parent level itself. Other characters, even regex metacharacters, match only literally.
 */
package de.zentevex.mqttfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The wildcard matching that the consumers use to count received messages per subscription.
 */
class TopicsScannerTest {

    /**
     * Results keep this order: for "a/b" the result is a/#, #, +/b, a/+, just as they stand here.
     */
    private static final List<String> FILTERS = List.of("a/+/c", "a/#", "#", "+/b", "a/+", "$SYS/broker/load/#", "x/y");

    @Test
    void matchesSingleAndMultiLevelWildcards() {
        // "+/b" fails on "a/b/c" because '+' covers only one level and the filter has two.
        assertEquals(List.of("a/+/c", "a/#", "#"), TopicsScanner.findMatchingTopics(FILTERS, "a/b/c"));
        // "a/#" also matches its parent "a", while "a/+" needs a second level.
        assertEquals(List.of("a/#", "#"), TopicsScanner.findMatchingTopics(FILTERS, "a"));
        assertEquals(List.of("a/#", "#", "+/b", "a/+"), TopicsScanner.findMatchingTopics(FILTERS, "a/b"));
        assertEquals(List.of("a/#", "#"), TopicsScanner.findMatchingTopics(FILTERS, "a/b/c/d"));
        assertEquals(List.of("#", "x/y"), TopicsScanner.findMatchingTopics(FILTERS, "x/y"));
        assertEquals(List.of("#"), TopicsScanner.findMatchingTopics(FILTERS, "x/y/z"));
        // Here "#" is expected to match a "$SYS" topic too.
        assertEquals(List.of("#", "$SYS/broker/load/#"),
                TopicsScanner.findMatchingTopics(FILTERS, "$SYS/broker/load/bytes/1min"));
        // A space, an umlaut and '@' are plain level characters.
        assertEquals(List.of("a/+/c", "a/#", "#"), TopicsScanner.findMatchingTopics(FILTERS, "a/b c/c"));
        assertEquals(List.of("a/+/c", "a/#", "#"), TopicsScanner.findMatchingTopics(FILTERS, "a/küche@1/c"));
    }

    @Test
    void matchesRegexCharactersInLevelNamesLiterally() {
        List<String> filters = List.of("s/v1.2/t", "s/[x]/+", "*", "s/v1.2/#", "s/a(1)/#");
        // '.' matches only itself, so "s/v1x2/t" matches no filter; "*" likewise matches only the
        // literal "*".
        assertEquals(List.of(), TopicsScanner.findMatchingTopics(filters, "s/v1x2/t"));
        assertEquals(List.of("s/v1.2/t", "s/v1.2/#"), TopicsScanner.findMatchingTopics(filters, "s/v1.2/t"));
        assertEquals(List.of("s/[x]/+"), TopicsScanner.findMatchingTopics(filters, "s/[x]/t"));
        assertEquals(List.of("*"), TopicsScanner.findMatchingTopics(filters, "*"));
        assertEquals(List.of("s/a(1)/#"), TopicsScanner.findMatchingTopics(filters, "s/a(1)/b"));
    }

    @Test
    void detectsWildcardTopics() {
        assertTrue(TopicsScanner.isWildcardTopic("a/+/c"));
        assertTrue(TopicsScanner.isWildcardTopic("a/#"));
        assertEquals(false, TopicsScanner.isWildcardTopic("a/b"));
    }
}
