package com.belrazo.binder.ui.meet.dialin;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * view interface for dial in information
 */
public interface DialInView extends BaseView {
    /**
     * dial a number
     * @param number number string
     */
    void dialNumber(String number);

    /**
     * show meet id
     * @param meetId meet id string
     */
    void showMeetId(String meetId);

    /**
     * show password
     * @param password password string
     */
    void showPassword(String password);

    /**
     * show location
     * @param location location string
     * @param number phone number string
     */
    void showLocation(String location,String number);

    /**
     * show participant number
     * @param participantNumber participant number
     */
    void showParticipantNumber(String participantNumber);
}
