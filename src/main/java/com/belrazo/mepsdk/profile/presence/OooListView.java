package com.belrazo.mepsdk.profile.presence;

/**
 * The out-of-office messages screen.
 */
public interface OooListView extends PresenceView, ClosableView {
}
