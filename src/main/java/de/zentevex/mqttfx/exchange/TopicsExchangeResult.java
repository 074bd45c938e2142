/*
 * Pairs a TopicsExchange with a File as a plain mutable holder that offers a no-argument
 * constructor with setters as well as a constructor taking both values.
 */
package de.zentevex.mqttfx.exchange;

import java.io.File;

public class TopicsExchangeResult {
    private TopicsExchange topicsExchange;
    private File exchangeFile;

    /**
     * Both fields stay null until they are set.
     */
    public TopicsExchangeResult() {}

    public TopicsExchangeResult(TopicsExchange topicsExchange, File exchangeFile) {
        this.topicsExchange = topicsExchange;
        this.exchangeFile = exchangeFile;
    }

    public TopicsExchange getTopicsExchange() {
        return topicsExchange;
    }

    public void setTopicsExchange(TopicsExchange topicsExchange) {
        this.topicsExchange = topicsExchange;
    }

    public File getExchangeFile() {
        return exchangeFile;
    }

    public void setExchangeFile(File exchangeFile) {
        this.exchangeFile = exchangeFile;
    }
}
