package com.belrazo.mepsdk.internal.landing;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Starts a new conversation; its screen fills the stack.
 */
public class CreateChatActivity extends MXStackActivity {
}
