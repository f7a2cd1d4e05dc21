/*
 * Feeds LiveMeetManager's dial-in numbers to the region list each time a view attaches. It keeps
 * no state but the view, and initialize and cleanup do nothing.
 */
package com.belrazo.binder.ui.meet.dialin;

import com.belrazo.binder.ui.meet.LiveMeetManager;

public class RegionPresenterImpl implements RegionPresenter {
    private RegionView view;

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void initialize(Void config) {
    }

    @Override
    public void attachView(RegionView view) {
        this.view = view;
        this.view.setListItems(LiveMeetManager.getInstance().getTelephoneNumbers());
    }

    @Override
    public void cleanup() {

    }

}
