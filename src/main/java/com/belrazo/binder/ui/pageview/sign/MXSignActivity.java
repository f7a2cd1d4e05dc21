package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * The stack activity the signing screens run in.
 */
public class MXSignActivity extends MXStackActivity {
}
