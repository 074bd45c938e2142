/*
 * Checks two file outputs of MessagesDumpUtil. Text saved with saveAsText must be byte-identical
 * to the payload. Two messages with the same received time must get different dump file names.
 */
package de.zentevex.mqttfx.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.zentevex.mqttfx.entities.Message;
import de.zentevex.mqttfx.entities.Topic;

/**
 * Payloads saved to files: a text payload is written as it came, and two messages received in the
 * same millisecond are dumped to two files.
 */
class MessagesDumpUtilTest {

    @TempDir
    Path folder;

    @Test
    void savesTextAsReceivedAndDumpsEachMessageToItsOwnFile() throws Exception {
        // The umlaut and the ß encode as multibyte UTF-8, so any decoding or re-encoding with
        // another charset would change the written bytes.
        byte[] payload = "Grüße {\"t\": 21.5}".getBytes(StandardCharsets.UTF_8);
        File text = folder.resolve("payload.txt").toFile();
        MessagesDumpUtil.get().saveAsText(payload, text);
        assertArrayEquals(payload, Files.readAllBytes(text.toPath()));

        Message first = Message.of(1, new Topic("a"), payload, 0, false, false);
        Message second = Message.of(2, new Topic("a"), payload, 0, false, false);
        // Copying the first message's received time forces the same-millisecond case, so the file
        // names must differ by something other than the time.
        second.setReceivedTime(first.getReceivedTime());
        assertNotEquals(MessagesDumpUtil.get().createDumpMessagesFile(folder.toFile(), first),
                MessagesDumpUtil.get().createDumpMessagesFile(folder.toFile(), second));
    }
}
