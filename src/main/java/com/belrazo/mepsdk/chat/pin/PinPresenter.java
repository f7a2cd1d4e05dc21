/*
 * Pin-list presenter initialized with a binder id; it also removes pins.
 */
package com.belrazo.mepsdk.chat.pin;

import com.belrazo.binder.common.mvp.Presenter;

public interface PinPresenter extends Presenter<PinView, String> {
    void unpin(String type, String id);
}
