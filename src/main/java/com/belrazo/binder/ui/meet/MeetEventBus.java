/*
 * Wraps a private EventBus instance for meet events, with static register, unregister and post.
 * Every event is a BaseEvent subclass carrying a fixed integer code and public fields the poster
 * fills in. Most subclasses add nothing, so their class and code tell them apart.
 * ParticipantsEvent adds a status, and MeetEventHandler adds a list of items.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.meetsdk.LiveSession;
import com.belrazo.meetsdk.MeetError;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The meet's own event bus: LiveMeetManager posts what happens in the meet, the meet screens
 * subscribe. Each event carries its code (for example 257 when the meet ended) and what goes with
 * it.
 */
public class MeetEventBus {

    /**
     * A separate instance, so these events never reach subscribers of EventBus.getDefault() and
     * the reverse.
     */
    private static final EventBus bus = new EventBus();

    public static void register(Object subscriber) {
        // Greenrobot's register throws for a subscriber already registered, so the check makes a
        // repeated register harmless.
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        // Unlike register, this call has no check first.
        bus.unregister(subscriber);
    }

    public static void post(BaseEvent event) {
        // Subscribers declared with a plain Subscribe annotation, as MeetControlPresenterImpl is,
        // run on the thread that posts.
        bus.post(event);
    }

    /**
     * Only the code is fixed at construction. With the bus's default event inheritance, a
     * subscriber taking BaseEvent also receives every subclass below.
     */
    public static class BaseEvent {
        private final int type;
        public Object payload;
        public Object data;
        public Object extra;
        public boolean flag;
        public MeetError error;
        public String meetId;
        public Boolean joined;

        public BaseEvent(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public static class SessionEvent extends BaseEvent {
        public SessionEvent(int type) {
            super(type);
        }
    }

    public static class MeetEvent extends BaseEvent {
        public MeetEvent(int type) {
            super(type);
        }
    }

    public static class MeetEventMessage extends BaseEvent {
        public MeetEventMessage(int type) {
            super(type);
        }
    }

    public static class MeetStatusEvent extends BaseEvent {
        public MeetStatusEvent(int type) {
            super(type);
        }
    }

    public static class MeetActionEvent extends BaseEvent {
        public MeetActionEvent(int type) {
            super(type);
        }
    }

    public static class VideoStatusEvent extends BaseEvent {
        public VideoStatusEvent(int type) {
            super(type);
        }
    }

    public static class VideoEvent extends BaseEvent {
        public VideoEvent(int type) {
            super(type);
        }
    }

    public static class PayloadEvent extends BaseEvent {
        public PayloadEvent(int type) {
            super(type);
        }
    }

    public static class StateEvent extends BaseEvent {
        public StateEvent(int type) {
            super(type);
        }
    }

    public static class AppShareEvent extends BaseEvent {
        public AppShareEvent(int type) {
            super(type);
        }
    }

    public static class ParticipantsEvent extends BaseEvent {
        /**
         * The status is not set by the constructor, so it stays null until setStatus is called.
         */
        private LiveSession.MeetStatus status;

        public ParticipantsEvent(int type) {
            super(type);
        }

        public LiveSession.MeetStatus getStatus() {
            return status;
        }

        public void setStatus(LiveSession.MeetStatus status) {
            this.status = status;
        }
    }

    /**
     * An audio event with the rosters or speakers it is about.
     */
    public static class MeetEventHandler extends BaseEvent {
        /**
         * The list is typed with a wildcard, so readers cast each element to the roster or speaker
         * type they expect.
         */
        private List<?> items;

        public MeetEventHandler(int type) {
            super(type);
        }

        public List<?> getItems() {
            return items;
        }

        public void setItems(List<?> items) {
            this.items = items;
        }
    }
}
