package com.belrazo.binder.ui.meet;

/**
 * The base type of the meet controls' outcomes.
 */
public class MeetControlBase {
}
