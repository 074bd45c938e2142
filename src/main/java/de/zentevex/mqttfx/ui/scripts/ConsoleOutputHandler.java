package de.zentevex.mqttfx.ui.scripts;

import de.jensd.shichimifx.utils.ConsoleStream;

import java.io.PrintStream;

import javafx.scene.control.TextArea;

/**
 * The Class ConsoleOutputHandler.
 *
 */
public class ConsoleOutputHandler {

	/** The print stream out. */
	private final PrintStream printStreamOut;

	/**
	 * Instantiates a new console output handler.
	 *
	 * @param outputArea
	 *            bind the console output to TextArea
	 */
	public ConsoleOutputHandler(TextArea outputArea) {
		// Text goes to the text area and is also passed on to System.out; the stream flushes
		// automatically.
		printStreamOut = new PrintStream(new ConsoleStream(outputArea, System.out), true);
	}

	/**
	 * Instantiates a new console output handler.
	 *
	 * @param outputArea
	 *            the output area
	 * @param byPassStream
	 *            the by pass stream
	 */
	public ConsoleOutputHandler(TextArea outputArea, PrintStream byPassStream) {
		// Same as above, but the copy goes to byPassStream instead of System.out.
		printStreamOut = new PrintStream(new ConsoleStream(outputArea, byPassStream), true);
	}

	/**
	 * Print a String to TextArea and in console.
	 *
	 * @param message the message
	 */
	public void print(String message) {
		// The trailing newline makes the auto-flushing stream push each message through at once.
		printStreamOut.print(message + "\n");
	}

}
