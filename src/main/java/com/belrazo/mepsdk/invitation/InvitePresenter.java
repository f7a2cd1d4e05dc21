/*
 * Presenter contract for InviteView, which takes no initialization context.
 */
package com.belrazo.mepsdk.invitation;

import com.belrazo.binder.common.mvp.Presenter;

public interface InvitePresenter extends Presenter<InviteView, Void> {
}
