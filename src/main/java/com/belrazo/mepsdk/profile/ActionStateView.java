/*
 * Contract letting a presenter switch the view's save action on or off.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.core.mvp.BaseView;

public interface ActionStateView extends BaseView{

    void setSaveButtonEnabled(boolean enabled);
}
