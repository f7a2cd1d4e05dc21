package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.core.adapter.MentionAdapter;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserEntity2;

import java.util.ArrayList;
import java.util.List;

/**
 * Mentions in a text: "@" followed by the name of a member or a bot.
 */
public class MentionUtils {

    public static String nameOf(BaseEntity entity) {
        String name = null;
        if (entity instanceof UserEntity2) {
            name = ((UserEntity2) entity).getName();
        } else if (entity instanceof Bot) {
            name = ((Bot) entity).getName();
        }
        return name == null ? "" : name;
    }

    public static void addMembers(MentionAdapter adapter, List<Member> members) {
        if (adapter != null) {
            adapter.addItems(members);
        }
    }

    public static void addBots(MentionAdapter adapter, List<Bot> bots) {
        if (adapter != null) {
            adapter.addItems(bots);
        }
    }

    public static void clearFilter(MentionAdapter adapter) {
        adapter.filter(null);
    }

    /**
     * The ids of the listed people whose "@Name" is in the text. A user is named by the user id,
     * a bot by its id.
     */
    public static List<String> parseMentions(String text, List<? extends BaseEntity> items) {
        List<String> ids = new ArrayList<>();
        if (TextUtils.isEmpty(text) || items == null) {
            return ids;
        }
        for (BaseEntity item : items) {
            String name = nameOf(item);
            if (!name.isEmpty() && mentions(text, name, items)) {
                ids.add(item instanceof UserEntity2 ? ((UserEntity2) item).getUserId() : item.getId());
            }
        }
        return ids;
    }

    /**
     * Whether "@name" occurs in the text at a place where no longer listed name is written.
     */
    private static boolean mentions(String text, String name, List<? extends BaseEntity> items) {
        String tag = "@" + name;
        for (int i = text.indexOf(tag); i >= 0; i = text.indexOf(tag, i + 1)) {
            boolean longer = false;
            for (BaseEntity other : items) {
                String otherName = nameOf(other);
                if (otherName.length() > name.length() && text.startsWith("@" + otherName, i)) {
                    longer = true;
                    break;
                }
            }
            if (!longer) {
                return true;
            }
        }
        return false;
    }
}
