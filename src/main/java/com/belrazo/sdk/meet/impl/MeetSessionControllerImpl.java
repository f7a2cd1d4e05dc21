package com.belrazo.sdk.meet.impl;

/**
 * How an app using the SDK set up the meet session it controls.
 */
public class MeetSessionControllerImpl {

    public static class MeetSessionConfig {
        private boolean proximityMonitoringEnabled = true;

        public boolean isProximityMonitoringEnabled() {
            return proximityMonitoringEnabled;
        }
    }

    private final MeetSessionConfig meetSessionConfig = new MeetSessionConfig();

    public MeetSessionConfig getMeetSessionConfig() {
        return meetSessionConfig;
    }
}
