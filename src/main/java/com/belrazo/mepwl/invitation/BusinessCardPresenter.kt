package com.belrazo.mepwl.invitation

import com.belrazo.binder.common.mvp.Presenter
import com.belrazo.binder.model.entity.GroupEntity

/**
 * This interface is to define the methods of the business card presenter.
 */
interface BusinessCardPresenter : Presenter<BusinessCardView, Void> {

    fun isLoaded(): Boolean
    fun refresh()
    /**
     * Nullable, so callers must handle the case where no card is available.
     */
    val businessCard: GroupEntity?
    val isQrCode: Boolean

}
