/*
 * Resumes an email link after a logged-out account has been deleted. Delete success and failure
 * both call MepClientInternal.linkWithEmailInternal with the outer callback's stored values, so
 * the link is attempted either way.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.interactor.Callback;

class LinkEmailRetryCallback implements Callback<Void> {
    final LinkEmailCallback outer;

    LinkEmailRetryCallback(LinkEmailCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onCompleted(Void object) {
        MepClientInternal.linkWithEmailInternal(outer.email, outer.extra1, outer.extra2,
                outer.flag, outer.callback);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        MepClientInternal.linkWithEmailInternal(outer.email, outer.extra1, outer.extra2,
                outer.flag, outer.callback);
    }
}
