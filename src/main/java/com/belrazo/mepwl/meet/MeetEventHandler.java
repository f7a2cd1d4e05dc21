package com.belrazo.mepwl.meet;

/** The app's handler of meet events, set on the SDK at start. */
public class MeetEventHandler {
}
