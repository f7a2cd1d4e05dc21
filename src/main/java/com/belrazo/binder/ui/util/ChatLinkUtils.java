package com.belrazo.binder.ui.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.ui.app.AppResources;

/**
 * Pages that are web links (page type 50): their address is copied or opened rather than the page
 * downloaded.
 */
public class ChatLinkUtils {

    public static boolean isWebLink(BinderPage page) {
        return page != null && page.getPageType() == 50 && !TextUtils.isEmpty(page.getDownloadUrl());
    }

    /**
     * Opens the link's address in the browser.
     */
    public static void openLink(BinderPage page) {
        if (!isWebLink(page)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getDownloadUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (UiUtils.canResolveIntent(AppResources.getAppContext(), intent)) {
            AppResources.getAppContext().startActivity(intent);
        }
    }

    /**
     * The name of the page's file, or the page's own name.
     */
    public static String getPageName(BinderPage page) {
        FileEntity file = page.getFile();
        String name = file == null ? null : file.getName();
        return TextUtils.isEmpty(name) ? page.getString("name") : name;
    }

    /**
     * Where the page's content is stored on the device, or null before it is downloaded.
     */
    public static String getPagePath(BinderPage page) {
        return page == null ? null : page.getLocalPath();
    }

    /**
     * The page's local file as a URI, or its download address before it is downloaded.
     */
    public static String getPageUri(BinderPage page) {
        if (page == null) {
            return null;
        }
        String path = page.getLocalPath();
        return TextUtils.isEmpty(path) ? page.getDownloadUrl() : Uri.fromFile(new File(path)).toString();
    }
}
