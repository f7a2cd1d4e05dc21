package com.belrazo.mxcb;

/**
 * What a co-browse conference connects with: the server host its page comes from and this meet's
 * conference values.
 */
public class CbConfig {

    public static class MeetInfo {
        public String meetId;
        public String rosterId;
        public String serverAddr;
        public String serverUrl;
        public String token;
        public int tcpPort;

        @Override
        public String toString() {
            return "MeetInfo{meetId=" + meetId + ", rosterId=" + rosterId + ", serverUrl=" + serverUrl + "}";
        }
    }

    public final MeetInfo meetInfo = new MeetInfo();
    public String serverHost;
    public String shareToken;

    @Override
    public String toString() {
        return "CbConfig{serverHost=" + serverHost + ", meetInfo=" + meetInfo + "}";
    }
}
