package com.motorola.ptt.servers;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Starts the back-end stand-in (https://localhost:8443/, stubs/standin/server) once, puts it back
 * to its data file before each test and points the app's settings at it.
 */
public class StandInServerRule extends ExternalResource {

    private StandInServer mServer;

    @Override
    protected void before() {
        mServer = StandInServer.start();
        mServer.reset();
        mServer.pointAppAt(RuntimeEnvironment.getApplication());
    }

    public StandInServer server() {
        return mServer;
    }
}
