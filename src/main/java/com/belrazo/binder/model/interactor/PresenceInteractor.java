package com.belrazo.binder.model.interactor;

/**
 * Users' presence: available, busy or out of office.
 */
public interface PresenceInteractor {

    /**
     * The message a user leaves while out of office.
     */
    final class OutOfOfficeMessage {
        public final String message;

        private OutOfOfficeMessage(String message) {
            this.message = message;
        }

        public static OutOfOfficeMessage parse(String message) {
            return new OutOfOfficeMessage(message);
        }
    }
}
