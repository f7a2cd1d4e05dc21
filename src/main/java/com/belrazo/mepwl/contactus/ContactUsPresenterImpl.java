/*
 * Presenter for the contact form. attachView creates the login interactor, and submitContactUs
 * passes the form through its bindDevice call. It shows progress first, then on completion tells
 * the view whether it succeeded and hides progress.
 */
package com.belrazo.mepwl.contactus;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.sdk.common.impl.InteractorFactory;

public class ContactUsPresenterImpl extends BasePresenter<ContactUsView, Void>
        implements ContactUsPresenter {
    private UserInteractor loginInteractor;

    @Override
    public void attachView(ContactUsView contactUsView) {
        super.attachView(contactUsView);
        // A new interactor is made on each attach. submitContactUs uses it, so it has to be called
        // after attachView.
        loginInteractor = InteractorFactory.getInstance().makeLoginInteractor();
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void submitContactUs(String domain, String email, String fullName, String comments) {
        if (null != view) {
            view.showProgress();
        }
        loginInteractor.bindDevice(domain, email, fullName, comments, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // Callbacks arrive later, so each checks that the view is still set before using
                // it. Success is reported before progress is hidden.
                if (null != view) {
                    view.onSubmitSucceeded();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                if (null != view) {
                    view.showSubmitError();
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onResult(Void result) {
        // ignore
    }
}
