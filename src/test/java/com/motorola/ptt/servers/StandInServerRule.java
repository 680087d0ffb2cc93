package com.motorola.ptt.servers;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Starts the back-end stand-in (https://localhost:8443/, stubs/standin/server) from its data file
 * for each test, points the app's settings at it, and stops it after the test (other runs on this
 * machine wait for the port meanwhile).
 */
public class StandInServerRule extends ExternalResource {

    private StandInServer mServer;

    @Override
    protected void before() {
        mServer = StandInServer.start();
        mServer.reset();
        mServer.pointAppAt(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        StandInServer.stop();
    }

    public StandInServer server() {
        return mServer;
    }
}
