/*
 * Runs the forgot-password flow as a stack of fragments in one container, starting from the
 * send-reset-link screen and moving to code verification, then to setting a new password, a
 * sign-up guide, a contact-us guide or sign-up itself. Each step is shown by the ResetPasswordHost
 * methods or the verify callback: a fragment is looked up by its tag, created only if absent, and
 * put in the container with a back stack entry of the same name. onBackPressed walks this stack by
 * hand, so some screens jump back to the first entry and some close the activity. A successful
 * password change queues a snackbar notice and finishes.
 */
package com.belrazo.mepwl.password;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.profile.password.SetNewPasswordFragment;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.reset.SignUpFragment;

public class ForgotPasswordActivity extends BaseActivity2 implements ResetPasswordHost {
    /**
     * Each tag names both the fragment and its back stack entry, so popBackStackTo can return to a
     * screen by the same string.
     */
    private static final String TAG_GUIDE_TO_SIGN_UP = "GuideToSignUpFragment";
    private static final String TAG_GUIDE_TO_CONTACT_US = "GuideToContactUsFragment";
    private static final String TAG_SEND_RESET_LINK = "SendResetLinkFragment";
    private static final String TAG_SET_NEW_PASSWORD = "SetNewPasswordFragment";
    /**
     * Intent extra holding the branding domain that onCreate passes to the first screen.
     */
    private static final String KEY_BRANDING_DOMAIN = "key_domain";

    public static Intent newIntent(Context context, String domain) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        intent.putExtra(KEY_BRANDING_DOMAIN, domain);
        return intent;
    }

    private void popBackStackTo(String tag) {
        // Flag 0 keeps the named entry and pops only the entries above it, so that screen becomes
        // visible again; the pop is queued rather than run at once.
        getSupportFragmentManager().popBackStack(tag, 0);
    }

    @Override
    public void showPasswordForAccount(String domain, String account, boolean isPhoneNumber,
                                       String verificationCode, String inviteCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // An existing SignUpFragment is reused with its original arguments, so the domain, account
        // and codes given here only take effect when it is first created.
        Fragment fragment = fragmentManager.findFragmentByTag(SignUpFragment.TAG);
        if (fragment == null) {
            Bundle args = SignUpFragment.createLoginArgs(
                    domain, account, isPhoneNumber, false, verificationCode, inviteCode);
            fragment = SignUpFragment.newInstance(args);
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, fragment, SignUpFragment.TAG);
        ft.addToBackStack(SignUpFragment.TAG);
        ft.commit();
    }

    @Override
    public void showResetPassword(String domain, String account, boolean isPhoneNumber,
                                  boolean force) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A verify screen already present is returned to by popping back to its entry, rather than
        // by pushing a second copy.
        Fragment fragment = fragmentManager.findFragmentByTag(VerifyCodeFragment.TAG);
        if (fragment == null) {
            // Routes after the code is verified: no contact with self sign-up enabled leads to the
            // account sign-up guide, no contact without self sign-up to the contact-us guide, a
            // contact pending sign-up to the contact sign-up guide, and any other contact to
            // setting a new password. The self sign-up flag comes from the verified group when
            // there is one, otherwise from the session's organization.
            VerifyCodeFragment.OnVerifiedListener callback = (entity, code, contact) -> {
                boolean accountRegistered;
                if (entity != null) {
                    accountRegistered = entity.isClientSelfSignupEnabled();
                } else {
                    accountRegistered = SessionManager.getInstance().getGroupManager().getOrganization()
                            .isClientSelfSignupEnabled();
                }
                if (contact == null || contact.isPendingSignup()) {
                    if (contact != null) {
                        showSignUpGuideForEntity(domain, contact, isPhoneNumber, code);
                    } else {
                        if (accountRegistered) {
                            showSignUpGuideForAccount(domain, account, isPhoneNumber, code);
                        } else {
                            showContactUsGuide(domain);
                        }
                    }
                } else {
                    showSetNewPassword(domain, account, code, isPhoneNumber);
                }
            };
            fragment = isPhoneNumber ? VerifyCodeFragment.newInstanceForPhoneNumber(domain, account, null, callback)
                    : VerifyCodeFragment.newInstanceForEmail(domain, account, null, callback);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, VerifyCodeFragment.TAG);
            ft.addToBackStack(VerifyCodeFragment.TAG);
            ft.commit();
        } else {
            popBackStackTo(VerifyCodeFragment.TAG);
        }
        // Force is set when setting a password failed, so the verify screen's entered code is
        // reset; the cast holds because the fragment came from the VerifyCodeFragment tag or its
        // factory.
        if (force) {
            ((VerifyCodeFragment) fragment).resetCode();
        }
    }

    @Override
    protected int getTargetStatusBarColor() {
        // Status bar color for this activity, parsed from an ARGB hex string on each call.
        return Color.parseColor("#1A000000");
    }

    /**
     * The verify callback calls this when there is no contact and self sign-up is off.
     */
    public void showContactUsGuide(String domain) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_GUIDE_TO_CONTACT_US);
        if (fragment == null) {
            fragment = ContactUsGuideFragment.newInstance(domain);
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, fragment, TAG_GUIDE_TO_CONTACT_US);
        ft.addToBackStack(TAG_GUIDE_TO_CONTACT_US);
        ft.commit();
    }

    /**
     * Both sign-up guide methods share one tag, so whichever guide was created first is reused by
     * the other with its own arguments.
     */
    public void showSignUpGuideForEntity(String domain, Contact contact, boolean isPhoneNumber,
                                         String verificationCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_GUIDE_TO_SIGN_UP);
        if (fragment == null) {
            fragment = SignUpGuideFragment.newInstanceForEntity(domain, contact, isPhoneNumber,
                    verificationCode);
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, fragment, TAG_GUIDE_TO_SIGN_UP);
        ft.addToBackStack(TAG_GUIDE_TO_SIGN_UP);
        ft.commit();
    }

    public void showSignUpGuideForAccount(String domain, String account, boolean isPhoneNumber,
                                          String verificationCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_GUIDE_TO_SIGN_UP);
        if (fragment == null) {
            fragment = SignUpGuideFragment.newInstanceForAccount(domain, account, isPhoneNumber,
                    verificationCode);
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, fragment, TAG_GUIDE_TO_SIGN_UP);
        ft.addToBackStack(TAG_GUIDE_TO_SIGN_UP);
        ft.commit();
    }

    public void showSetNewPassword(String domain, String account, String verificationCode,
                                   boolean isPhoneNumber) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_SET_NEW_PASSWORD);
        if (fragment == null) {
            // On success a PasswordUpdatedNotifier is queued on ActivityQueue and this activity
            // finishes; on failure showResetPassword is called with force set, which pops back to
            // the existing verify screen and resets its code.
            fragment = SetNewPasswordFragment.newInstanceWithCode(domain, account, verificationCode,
                    isPhoneNumber, false, success -> {
                        if (success) {
                            // show notification
                            ActivityQueue.getInstance().enqueue(new PasswordUpdatedNotifier(ForgotPasswordActivity.this));
                            finish();
                        } else {
                            showResetPassword(domain, account, isPhoneNumber, true);
                        }
                    });
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, TAG_SET_NEW_PASSWORD);
            ft.addToBackStack(TAG_SET_NEW_PASSWORD);
            ft.commit();
        } else {
            popBackStackTo(TAG_SET_NEW_PASSWORD);
        }
    }

    @Override
    public void showPasswordForEntity(String domain, Contact contact, boolean isPhoneNumber,
                                      String verificationCode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(SignUpFragment.TAG);
        if (fragment == null) {
            Bundle args = SignUpFragment.createVerifyArgs(domain, contact, isPhoneNumber,
                    verificationCode);
            fragment = SignUpFragment.newInstance(args);
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragment_container, fragment, SignUpFragment.TAG);
        ft.addToBackStack(SignUpFragment.TAG);
        ft.commit();
    }

    @Override
    public void openContactUs(String domain) {
        startActivity(ContactUsActivity.newIntent(this, domain));
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // Back from setting a password closes the whole flow rather than returning to the verify
        // screen.
        if (fragment instanceof SetNewPasswordFragment) {
            finish();
        } else if (fragment instanceof BaseActivity2.BackPressedHandler) {
            // A handler fragment that declines the back press falls through to normal popping only
            // if it is a SignUpFragment; any other handler that declines leaves the screen as it
            // is.
            if (!((BaseActivity2.BackPressedHandler) fragment).handleBackPressed()) {
                if (fragment instanceof SignUpFragment) {
                    super.onBackPressed();
                }
            }
        } else if (fragment instanceof SignUpGuideFragment
                || fragment instanceof ContactUsGuideFragment) {
            // Back from either guide returns straight to the first screen, dropping the verify
            // screen above it as well.
            popBackStackTo(TAG_SEND_RESET_LINK);
        } else {
            // The first screen is itself on the back stack, so popping it would leave an empty
            // container; with one entry or none the activity finishes instead. For example, on the
            // send-reset-link screen alone the count is 1 and back closes the activity.
            if (fragmentManager.getBackStackEntryCount() <= 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wl_activity_forgot_password);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        // After a recreation the restored fragment is already in the container, so the first
        // screen is only added on a fresh start.
        if (fragment == null) {
            String domain = "";
            if (getIntent() != null) {
                domain = getIntent().getStringExtra(KEY_BRANDING_DOMAIN);
            }
            fragment = SendResetLinkFragment.newInstance(domain);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, TAG_SEND_RESET_LINK);
            ft.addToBackStack(TAG_SEND_RESET_LINK);
            ft.commit();
        }
    }
}
