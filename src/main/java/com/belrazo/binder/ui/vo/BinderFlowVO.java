/*
 * Parceler carrier of a flow's object and item ids; toBinderFlow rebuilds a BinderInfo holding
 * only those two ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderInfo;

import org.parceler.Parcel;

/**
 * A flow (to-do, transaction ...) passed between screens.
 */
@Parcel
public class BinderFlowVO extends EntityVO {

    public BinderInfo toBinderFlow() {
        BinderInfo flow = new BinderInfo();
        flow.setObjectId(objectId);
        flow.setItemId(itemId);
        return flow;
    }
}
