/*
 * Resumes a phone-number link after a logged-out account has been deleted. Both delete outcomes
 * call MepClientInternal.linkWithPhoneNumberInternal with the outer callback's stored values, so
 * the link is always retried.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.interactor.Callback;

class LinkPhoneNumberRetryCallback implements Callback<Void> {
    final LinkPhoneNumberCallback outer;

    LinkPhoneNumberRetryCallback(LinkPhoneNumberCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onCompleted(Void object) {
        MepClientInternal.linkWithPhoneNumberInternal(outer.phone,
                outer.extra1, outer.extra2, outer.flag, outer.callback);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        MepClientInternal.linkWithPhoneNumberInternal(outer.phone,
                outer.extra1, outer.extra2, outer.flag, outer.callback);
    }
}
