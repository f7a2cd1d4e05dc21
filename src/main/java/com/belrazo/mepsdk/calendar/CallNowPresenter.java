/*
 * Presenter contract for the call-now screen, initialized with EntityVO invitees: it queries
 * contact presence, reports the video flag and starts a call or meet.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.call.AudioCall.CallOptions;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;

import java.util.List;

public interface CallNowPresenter extends Presenter<CallNowView, List<EntityVO> > {

    void queryPresence(List<ContactInfo> contacts);

    boolean isVideoEnabled();

    void startCall(String title, UserBinder userBinder, CallOptions option, List<ContactInfo> contacts);
}
