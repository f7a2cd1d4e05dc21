/*
 * View contract that InviteActivity implements; it adds nothing beyond BaseView.
 */
package com.belrazo.mepsdk.invitation;

import com.belrazo.binder.core.mvp.BaseView;

public interface InviteView extends BaseView {
}
