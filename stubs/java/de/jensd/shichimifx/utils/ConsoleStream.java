// Stand-in for the ShichimiFX ConsoleStream class that no registry serves: only the members this program calls.
package de.jensd.shichimifx.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * Stand-in for the ShichimiFX ConsoleStream class that no registry serves: only the members this
 * program calls. An output stream that copies every byte to a bypass stream and, on each flush,
 * appends the text written so far to a text area on the FX thread.
 */
public class ConsoleStream extends OutputStream {

    private final TextArea textArea;
    private final PrintStream bypass;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * @param textArea the area the text is appended to
     * @param bypass the stream that also gets every byte
     */
    public ConsoleStream(TextArea textArea, PrintStream bypass) {
        this.textArea = textArea;
        this.bypass = bypass;
    }

    @Override
    public synchronized void write(int b) {
        buffer.write(b);
        bypass.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
        bypass.write(b, off, len);
    }

    @Override
    public synchronized void flush() {
        bypass.flush();
        if (buffer.size() == 0) {
            return;
        }
        String text = buffer.toString(Charset.defaultCharset());
        buffer.reset();
        Platform.runLater(() -> textArea.appendText(text));
    }
}
