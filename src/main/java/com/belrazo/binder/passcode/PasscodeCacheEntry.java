/*
 * A mutable record of one cached passcode: the binder id, the passcode text, a timestamp in epoch
 * milliseconds and a verified flag. It keeps identity equals, which PasscodeCache relies on when
 * checking list membership.
 */
package com.belrazo.binder.passcode;

public class PasscodeCacheEntry {

    private String binderId;
    private String passcode;
    private long timestamp;
    private boolean verified;

    public String getBinderId() {
        return binderId;
    }

    public String getPasscode() {
        return passcode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public void setVerifiedFlag(boolean verified) {
        this.verified = verified;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
