package com.belrazo.mepsdk.invitation.ui;

import com.belrazo.binder.common.base.BaseFragment;

/**
 * Invites a client or an internal user (arguments arg_invite_client_from_timeline and
 * arg_invite_is_internal).
 */
public class InvitationFragment extends BaseFragment {
}
