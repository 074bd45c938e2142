/*
 * Collects bytes written to it and shows them in a JavaFX text control, batching updates to at
 * most about ten per second. flush moves the buffered bytes into a shared pending string, and an
 * animation timer on the FX thread drains that string into the control. Bytes that are written but
 * not flushed are not shown.
 */
package de.zentevex.mqttfx.util;

import java.io.ByteArrayOutputStream;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.scene.control.TextInputControl;

/**
 * An output stream which logs everything to a text area.
 */
public class ConsoleStream extends ByteArrayOutputStream {

    /** Flushed text is only appended to the console at this interval. */
    private static final long FLUSH_INTERVAL_NANOS = 100_000_000L;

    private static final int DEFAULT_MAX_BUFFER_CHARS = 20_000;

    private final TextInputControl textOutputComponent;
    private final int maxBufferChars;
    private final StringBuilder pending = new StringBuilder();

    private long lastFlush;

    public ConsoleStream(TextInputControl ta) {
    	this(ta, DEFAULT_MAX_BUFFER_CHARS);
    }
    
	public ConsoleStream(TextInputControl ta, int maxBufferChars) {
        if (ta == null) {
            throw new IllegalArgumentException("TextInputControl ta must not be null");
        }
    	textOutputComponent = ta;
    	// At least one character is kept, even for zero or negative limits.
    	this.maxBufferChars = Math.max(1, maxBufferChars);
    	AnimationTimer flusher = new AnimationTimer() {
            @Override
            public void handle(long now) {
                if (now - lastFlush < FLUSH_INTERVAL_NANOS) {
                    return;
                }
                lastFlush = now;
                drainToConsole();
            }
        };
        if (Platform.isFxApplicationThread()) {
            flusher.start();
        } else {
            // Starting is deferred to the FX thread when the stream is built on another thread.
            Platform.runLater(flusher::start);
        }
    }

    @Override
    public synchronized void flush() {
        String text = toString();
        if (text.isEmpty()) {
            return;
        }
        synchronized (pending) {
            pending.append(text);
            // Trimming only past twice the limit keeps deletions rare. With the default 20000,
            // reaching 40001 characters deletes the oldest 20001 and leaves the newest 20000.
            if (pending.length() > 2 * maxBufferChars) {
                pending.delete(0, pending.length() - maxBufferChars);
            }
        }
        super.reset();
    }

    private void drainToConsole() {
        final String text;
        synchronized (pending) {
            int len = pending.length();
            if (len == 0) {
                return;
            }
            // Only the newest maxBufferChars characters are appended; older pending text is
            // dropped.
            int start = Math.max(0, len - maxBufferChars);
            text = pending.substring(start);
            pending.setLength(0);
        }
        textOutputComponent.appendText(text);
    }

}
