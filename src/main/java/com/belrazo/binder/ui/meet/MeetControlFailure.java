/*
 * Declares a subtype of MeetControlBase that adds no members of its own.
 */
package com.belrazo.binder.ui.meet;

public class MeetControlFailure extends MeetControlBase {
}
