package com.belrazo.mepsdk.account;

import com.belrazo.binder.ui.meet.ring.MeetRingActivity;

/**
 * The ring screen the app registers (id 22) when it keeps several accounts.
 */
public class MultiMeetRingActivity extends MeetRingActivity {
}
