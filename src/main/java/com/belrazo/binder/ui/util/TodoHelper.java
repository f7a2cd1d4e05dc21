package com.belrazo.binder.ui.util;

import com.belrazo.binder.ui.app.AppResources;

/** Keeps the to-do counts per user in the preferences. */
public class TodoHelper {
    public static void clearTodoForUser(String todoKey) {
        PreferenceHelper.remove(AppResources.getAppContext(), todoKey);
    }

    public static void clearAll() {
        AppResources.getAppContext().getSharedPreferences("todo", android.content.Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * A to-do was copied into the target binder: it holds one more.
     */
    public static void copyTodoToBinder(com.belrazo.binder.model.entity.Binder source,
                                        com.belrazo.binder.model.entity.UserBinder target,
                                        com.belrazo.binder.model.entity.BinderTodo todo) {
        addCount(target.getBoardId(), 1);
    }

    /**
     * A to-do moved from the source binder into the target one.
     */
    public static void moveTodoToBinder(com.belrazo.binder.model.entity.Binder source,
                                        com.belrazo.binder.model.entity.UserBinder target,
                                        com.belrazo.binder.model.entity.BinderTodo todo) {
        addCount(target.getBoardId(), 1);
        if (source != null) {
            addCount(source.getObjectId(), -1);
        }
    }

    private static void addCount(String binderId, int delta) {
        android.content.SharedPreferences prefs = AppResources.getAppContext().getSharedPreferences("todo", android.content.Context.MODE_PRIVATE);
        prefs.edit().putInt(binderId, Math.max(0, prefs.getInt(binderId, 0) + delta)).apply();
    }
}
