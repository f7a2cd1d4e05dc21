package com.belrazo.mepwl.contactus;

import com.belrazo.binder.common.mvp.Presenter;

/**
 * Presenter for contact us form.
 *
 */
public interface ContactUsPresenter extends Presenter<ContactUsView, Void> {
    /**
     * Invoked by {@link ContactUsView} to submit contact us form.
     */
    void submitContactUs(String domain, String email, String name, String comments);
}
