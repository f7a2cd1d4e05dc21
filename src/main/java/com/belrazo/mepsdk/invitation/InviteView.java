package com.belrazo.mepsdk.invitation;

import com.belrazo.binder.common.base.BaseView;

/**
 * View contract for InviteActivity. It adds nothing to BaseView.
 */
public interface InviteView extends BaseView {
}
