// Stand-in for the ShichimiFX Shell class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ShichimiFX Shell class that no registry serves: only the members this program
 * calls. Runs a command line; double quotes group words that contain blanks.
 */
public class Shell {

    private Shell() {
    }

    /**
     * Builds the command line that opens a file with a command: the command, then the quoted
     * file path.
     *
     * @param command the command, e.g. "gedit" or "code --wait"
     * @param file the file path
     * @return the command line
     */
    public static String prepareOpenFileLine(String command, String file) {
        return command.trim() + " \"" + file + "\"";
    }

    /**
     * Starts the command line as a process and does not wait for it.
     *
     * @param commandLine the command line
     * @throws IOException when the command line is empty or the process cannot be started
     */
    public static void execute(String commandLine) throws IOException {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (char c : commandLine.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        if (words.isEmpty()) {
            throw new IOException("Empty command line");
        }
        new ProcessBuilder(words).inheritIO().start();
    }
}
