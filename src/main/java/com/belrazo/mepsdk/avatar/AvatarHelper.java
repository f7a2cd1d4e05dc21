/*
 * Each show method returns early on a null view or model and builds one MXCoverView.CoverBuilder
 * item. It passes that item to setSingleItem with a badge drawable id (0 for none) and a
 * background flag. Pictures and chat covers are loaded from a local file path; with no path, the
 * initials of the name are drawn instead.
 */
package com.belrazo.mepsdk.avatar;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.io.File;

/**
 * Fills a cover view with a user's picture or initials, a binder's cover or name, or the org's
 * logo.
 */
public class AvatarHelper {

    /**
     * The presence badge is drawn only when showStatus is set; otherwise 0 is passed and no badge
     * shows.
     */
    public static void showUserCover(MXCoverView view, UserEntity2 user, boolean showStatus) {
        if (view == null || user == null) {
            return;
        }
        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
        // A picture counts only when hasPicture is true and the path is non-empty; if either check
        // fails, initials are drawn.
        String picture = user.hasPicture() ? user.getPicture() : null;
        if (!TextUtils.isEmpty(picture)) {
            builder.setFile(new File(picture));
        } else {
            builder.setText(initials(user.getName()));
        }
        view.setSingleItem(builder.build(), showStatus ? presenceIcon(user.getPresenceStatus()) : 0, 0, false);
    }

    public static void showAvatar(MXCoverView view, UserEntity2 user, boolean showStatus) {
        showUserCover(view, user, showStatus);
    }

    public static void showOrgCover(MXCoverView view, boolean showBackground) {
        if (view == null) {
            return;
        }
        // Always the fixed team drawable with no badge; only the background is left to the caller.
        view.setSingleItem(new MXCoverView.CoverBuilder().setResId(R.drawable.mx_team_avatar).build(), 0, 0, showBackground);
    }

    public static void showBinderCover(MXCoverView view, Binder binder) {
        if (view == null || binder == null) {
            return;
        }
        // Only the initials of the binder's name are drawn, with the background on.
        view.setSingleItem(new MXCoverView.CoverBuilder().setText(initials(binder.getName())).build(), 0, 0, true);
    }

    public static void showChatCover(MXCoverView view, UserBinder binder) {
        if (view == null || binder == null) {
            return;
        }
        MXCoverView.CoverBuilder builder = new MXCoverView.CoverBuilder();
        String cover = binder.hasCover() ? binder.getCoverPath() : null;
        if (!TextUtils.isEmpty(cover)) {
            builder.setFile(new File(cover));
        } else {
            builder.setText(initials(binder.getName()));
        }
        view.setSingleItem(builder.build(), 0, 0, true);
    }

    public static void showConversationCover(MXCoverView view, UserBinder binder, boolean showStatus) {
        if (view == null || binder == null) {
            return;
        }
        view.setSingleItem(new MXCoverView.CoverBuilder().setText(initials(binder.getName())).build(), 0, 0, true);
    }

    /**
     * The first letters of the first two words, upper case.
     */
    static String initials(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Example: "  mary ann lee " is trimmed and split on runs of whitespace into mary, ann and
        // lee; the length check stops after two letters, giving "MA". A one-word name gives one
        // letter, and null or empty gives an empty string.
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && sb.length() < 2) {
                sb.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return sb.toString();
    }

    /**
     * The badge of a presence status: available or busy; none for the rest (offline).
     */
    static int presenceIcon(int status) {
        // Statuses other than 100 and 200 return 0, the same value showUserCover passes for no
        // badge.
        switch (status) {
            case 100:
                return R.drawable.mep_presence_available;
            case 200:
                return R.drawable.mep_presence_busy;
            default:
                return 0;
        }
    }
}
