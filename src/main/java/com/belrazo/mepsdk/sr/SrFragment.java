package com.belrazo.mepsdk.sr;

import com.belrazo.binder.common.base.BaseFragment;

/**
 * A service request, given as the "UserBinderVO" argument.
 */
public class SrFragment extends BaseFragment {
    public static final String TITLE = "SrFragment";
}
