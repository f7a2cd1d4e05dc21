/*
 * Dial-in presenter, configured with a saved region pair and told which number the user confirmed.
 */
package com.belrazo.binder.ui.meet.dialin;

import com.belrazo.binder.common.mvp.Presenter;

public interface DialInPresenter extends Presenter<DialInView, String[]> {
    void onDialConfirmed(String number);
}
