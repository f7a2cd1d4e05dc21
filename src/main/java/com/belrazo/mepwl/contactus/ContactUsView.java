package com.belrazo.mepwl.contactus;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * View for contact us form.
 *
 */
public interface ContactUsView extends BaseView {
    /**
     * Show progress bar.
     */
    void showProgress();

    /**
     * Hide progress bar.
     */
    void hideProgress();

    /**
     * When contact us form is submitted successfully.
     */
    void onSubmitSucceeded();

    /**
     * Contact us form is not submitted successfully.
     */
    void showSubmitError();
}
