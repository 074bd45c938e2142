/*
 * Pairs a connection profile exchange with the file it was loaded from or written to. This tells
 * callers of the save methods which path was actually used, which may be a timestamped one.
 */
package de.zentevex.mqttfx.exchange;

import java.io.File;

public class ConnectionProfilesExchangeResult {

    private ConnectionProfilesExchange connectionProfileExchange;
    private File exchangeFile;

    /**
     * Leaves both fields null until the setters run.
     */
    public ConnectionProfilesExchangeResult() {

    }

    public ConnectionProfilesExchangeResult(ConnectionProfilesExchange connectionProfileExchange, File exchangeFile) {
        this.connectionProfileExchange = connectionProfileExchange;
        this.exchangeFile = exchangeFile;
    }

    public ConnectionProfilesExchange getConnectionProfileExchange() {
        return connectionProfileExchange;
    }

    public void setConnectionProfileExchange(ConnectionProfilesExchange connectionProfileExchange) {
        this.connectionProfileExchange = connectionProfileExchange;
    }

    public File getExchangeFile() {
        return exchangeFile;
    }

    public void setExchangeFile(File exchangeFile) {
        this.exchangeFile = exchangeFile;
    }
}
