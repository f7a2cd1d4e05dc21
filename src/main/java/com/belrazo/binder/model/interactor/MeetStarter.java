package com.belrazo.binder.model.interactor;

/**
 * Steps around starting and joining a meet: preparing before, and telling once it started.
 */
public class MeetStarter {

    private static final MeetStarter instance = new MeetStarter();

    public static MeetStarter getInstance() {
        return instance;
    }

    /**
     * Before a meet is started.
     */
    public void prepare(Callback<Void> callback) {
        callback.onCompleted(null);
    }

    /**
     * Before the meet with this session key is joined, as its host or not.
     */
    public void prepareMeet(String meetId, boolean joinAsHost, Callback<Void> callback) {
        callback.onCompleted(null);
    }

    /**
     * After the meet with this session key started.
     */
    public void notifyStarted(String meetId, Callback<Void> callback) {
        callback.onCompleted(null);
    }
}
