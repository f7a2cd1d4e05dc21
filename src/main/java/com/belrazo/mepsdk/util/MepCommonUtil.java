/*
 * Static helpers shared by SDK screens: closing activities on the activity stack, choosing welcome
 * and time-of-day greetings, checking intents and phone numbers, opening pages in BrowserActivity,
 * setting borders on stacked item layouts and showing two stock dialogs. Each method stands alone.
 * They share no state beyond the singletons they read.
 */
package com.belrazo.mepsdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.lifecycle.ActivityStack;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTag;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.widget.MXCommonItemLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class MepCommonUtil {

    static {
        new Properties();
    }

    /**
     * Finishes every BaseActivity2 on the stack except destActivity; activities of other types
     * stay open. A null or empty stack does nothing.
     */
    public static void finishSessionActivities(Activity destActivity) {
        List<Activity> actvities = ActivityStack.getInstance().getActivities();
        if (actvities != null && !actvities.isEmpty()) {
            for (Activity a : actvities) {
                if (a != destActivity && (a instanceof BaseActivity2)) {
                    a.finish();
                }
            }
        }
    }

    /**
     * Returns null when the organisation has welcome messages turned off. For a standard user, the
     * value of the first tag named invitation_message wins, and it is returned as stored, even if
     * empty. Otherwise, or when no such tag exists, the stock welcome string is returned.
     */
    public static String getWelcomeMessage() {
        SessionManager sm = SessionManager.getInstance();
        if (!sm.getGroupManager().getOrganization().isWelcomeMessageEnabled()) {
            return null;
        }

        UserEntity2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        if (user.isStandardUser()) {
            List<UserTag> tags = MyProfileInteractorImpl.getInstance().getTags();
            if (tags != null) {
                for (UserTag tag : tags) {
                    if ("invitation_message".equals(tag.getName())) {
                        return tag.getValue();
                    }
                }
            }
        }

        return AppResources.getString(R.string.Welcome_Thank_you_for_accepting_my_invitation);
    }

    /**
     * Uses the hour in the device's default time zone. Hours 0–11 give morning, 12–16 afternoon
     * and 17–23 evening; for example 16:59 is afternoon and 17:00 is evening.
     */
    public static String getGreeting() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if (hour >= 0 && hour < 12) {
            return AppResources.getString(R.string.Good_Morning);
        } else if (hour >= 12 && hour < 17) {
            return AppResources.getString(R.string.Good_Afternoon);
        } else {
            return AppResources.getString(R.string.Good_Evening);
        }
    }

    /**
     * True only when the from_tag extra equals splash. A null intent or a missing extra gives
     * false.
     */
    public static boolean isFromSplash(Intent data) {
        if (data == null) {
            return false;
        }
        String fromTag = data.getStringExtra("from_tag");
        return "splash".equals(fromTag);
    }

    /**
     * With a null default region, libphonenumber can parse only numbers written in international
     * form with a leading plus. Other input throws; the exception is printed and the method
     * returns false.
     */
    public static boolean isValidPhoneNumber(String vanityUrl_session_key) {
        try {
            Phonenumber.PhoneNumber meetParameters = PhoneNumberUtil.getInstance().parse(vanityUrl_session_key, null);
            return PhoneNumberUtil.getInstance().isValidNumber(meetParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Wraps a fixed URL in a default-type QuickLinkData with open type 1 and starts
     * BrowserActivity with it. openPolicies and openHelpPage take the same steps with other URLs.
     */
    public static void openSupportPage(Context context) {
        QuickLinkData linkData = new QuickLinkData();
        linkData.setType("default");
        linkData.setOpenType(1);
        linkData.setUrl("http://support.example");
        context.startActivity(BrowserActivity.createIntent(context, linkData));
    }

    /**
     * The terms of service and privacy policy, in the in-app browser.
     */
    public static void openPolicies(Context context) {
        QuickLinkData linkData = new QuickLinkData();
        linkData.setType("default");
        linkData.setOpenType(1);
        // String.valueOf accepts whatever getTermsUrl returns, and turns a null value into the
        // text null instead of throwing.
        linkData.setUrl(String.valueOf(AppResources.getInstance().getTermsUrl()));
        context.startActivity(BrowserActivity.createIntent(context, linkData));
    }

    public static void openHelpPage(Context context) {
        QuickLinkData linkData = new QuickLinkData();
        linkData.setType("default");
        linkData.setOpenType(1);
        linkData.setUrl(AppConfig.getHelpUri().toString());
        context.startActivity(BrowserActivity.createIntent(context, linkData));
    }

    /**
     * Only visible items take part, in argument order. A single visible item gets both borders.
     * For three visible items A, B and C: A gets the top border and a divider, B loses its top
     * border and gets a divider, and C loses its top border and gets the bottom border. Settings
     * the code does not touch, such as A's bottom border, keep their earlier values.
     */
    public static void setRoundedCorners(MXCommonItemLayout... items) {
        List<MXCommonItemLayout> showItems = new ArrayList<>();
        for (MXCommonItemLayout item : items) {
            if (item.getVisibility() == View.VISIBLE) {
                showItems.add(item);
            }
        }

        if (showItems.size() == 1) {
            MXCommonItemLayout layout = showItems.get(0);
            layout.setTopBorderShown(true);
            layout.setBottomBorderShown(true);
        } else if (showItems.size() >= 2) {
            for (int i = 0; i < showItems.size(); i++) {
                MXCommonItemLayout layout = showItems.get(i);
                if (i == 0) {
                    layout.setTopBorderShown(true);
                    layout.setDividerShown(true);
                } else if (i == showItems.size() - 1) {
                    layout.setTopBorderShown(false);
                    layout.setBottomBorderShown(true);
                } else {
                    layout.setTopBorderShown(false);
                    layout.setDividerShown(true);
                }
            }
        }
    }

    /**
     * The same listener receives both Continue and Cancel clicks, so it has to tell them apart by
     * the which argument.
     */
    public static void showSwitchMeetDialog(Context context, DialogInterface.OnClickListener listener) {
        CommonHelper.showAlertDialog(context,
                R.string.title_end_current_meet,
                R.string.msg_switching_will_close_windows,
                R.string.Continue,
                listener,
                R.string.Cancel,
                listener, false);
    }

    /**
     * The positive-click callback is empty, so the alert only informs the user.
     */
    public static void showFeatureUnavailable(final Context context) {
        MXAlertDialog.showAlert(context, context.getString(R.string.feature_unavailable), new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {

            }
        });
    }
}
