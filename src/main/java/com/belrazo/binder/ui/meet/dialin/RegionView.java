package com.belrazo.binder.ui.meet.dialin;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.MeetDialInNumber;

import java.util.List;

/**
 * view interface for dial in region selection
 */
public interface RegionView extends BaseView {
    /**
     * set meeting numbers
     * @param items item list contains the numbers
     */
    void setListItems(List<MeetDialInNumber> items);
}
