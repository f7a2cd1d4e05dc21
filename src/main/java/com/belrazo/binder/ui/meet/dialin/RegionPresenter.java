/*
 * Presenter for the region list. It takes no configuration, hence Void.
 */
package com.belrazo.binder.ui.meet.dialin;

import com.belrazo.binder.common.mvp.Presenter;

public interface RegionPresenter extends Presenter<RegionView, Void> {

}
