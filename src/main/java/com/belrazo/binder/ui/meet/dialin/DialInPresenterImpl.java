/*
 * Chooses which dial-in number to show and builds the string that is finally dialed. initialize
 * stores the saved region. attachView picks an entry from LiveMeetManager's list and pushes it to
 * the view together with the meet ID, participant count and password. onDialConfirmed turns a
 * confirmed number into the full dial string. The view reference is set by attachView and cleared
 * by detachView, and onDialConfirmed skips dialing while it is null.
 */
package com.belrazo.binder.ui.meet.dialin;

import android.net.Uri;

import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

public class DialInPresenterImpl implements DialInPresenter {
    private static final String TAG = "DialInPresenterImpl";
    private DialInView view;
    private String[] selectedRegion;

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void initialize(String[] selectedRegion) {
        this.selectedRegion = selectedRegion;
    }

    @Override
    public void attachView(DialInView view) {
        this.view = view;
        List<MeetDialInNumber> phoneNumbers = LiveMeetManager.getInstance().getTelephoneNumbers();
        if (!phoneNumbers.isEmpty()) {
            int currentIndex = -1;
            // selectedRegion is read as [location, number]. An exact number match wins, and the
            // location is tried only when no number matches. The first hit in list order is taken
            // each time.
            if (selectedRegion != null && selectedRegion.length > 0) {
                // Try to select saved region first
                // Try to find by 'number' first
                int position = -1;
                for (MeetDialInNumber number : phoneNumbers) {
                    position++;
                    if (StringUtils.equals(number.getNumber(), selectedRegion[1])) {
                        currentIndex = position;
                        break;
                    }
                }
                // Try to find by 'location'
                if (currentIndex == -1) {
                    position = -1;
                    for (MeetDialInNumber number : phoneNumbers) {
                        position++;
                        if (StringUtils.equals(number.getLocation(), selectedRegion[0])) {
                            currentIndex = position;
                            break;
                        }
                    }
                }
            }
            // Fallback when nothing saved matched. With entries A, B (default), C, index 1 is
            // shown; with no default entry, index 0 is shown.
            if (currentIndex == -1) {
                // Try to find default number by SDK
                int position = -1;
                for (MeetDialInNumber number : phoneNumbers) {
                    position++;
                    if (number.isDefault()) {
                        currentIndex = position;
                        break;
                    }
                }
                // Selected the first number if there is no default one
                if (currentIndex == -1) {
                    currentIndex = 0;
                }
            }
            this.view.showLocation(phoneNumbers.get(currentIndex).getLocation(), phoneNumbers.get(currentIndex).getNumber());
        }

        this.view.showMeetId(LiveMeetManager.getInstance().getMeetId());

        // Participant count and password are pushed only when LiveMeetManager has a roster or
        // binder object. Otherwise those fields keep what they held.
        if (LiveMeetManager.getInstance().getMyRoster() != null) {
            this.view.showParticipantNumber(String.valueOf(LiveMeetManager.getInstance().getMyRoster().getParticipantCount()));
        }

        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            view.showPassword(LiveMeetManager.getInstance().getBinderObject().getPassword());
        }
    }

    @Override
    public void onDialConfirmed(String number) {
        // Uri.encode turns # into %23 so it survives inside the tel: URI the fragment builds.
        // Commas are dialer pauses. For example, 5551234 with meet ID 123456789 and participant
        // count 42 becomes 5551234,,,123456789%23,,42%23.
        String tempQty = Uri.encode("#");
        number += ",,," + LiveMeetManager.getInstance().getMeetId() + tempQty + ",,"
                + LiveMeetManager.getInstance().getMyRoster().getParticipantCount() + tempQty;
        Log.d(TAG, "Call " + number);
        if (view != null) {
            view.dialNumber(number);
        }
    }

    @Override
    public void cleanup() {
    }
}
