package com.belrazo.mepwl;

import android.app.Activity;
import android.support.v4.content.FileProvider;
import android.util.SparseBooleanArray;

import app.link.DeepLinkUtil;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.ui.util.ActivityTracker;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as Robolectric runs it (it picks "Test" + the manifest's application): each test has a
 * new application, so the activities that earlier tests left are dropped from the app's static
 * tracker before it starts, and the top activity is one of this test's. Site names are off, as this
 * build has them, unless a test runs {@link SiteNames}.
 */
public class TestWLApplication extends WLApplication {

    @Override
    public void onCreate() {
        for (Activity activity : ActivityTracker.getInstance().getActivities()) {
            ActivityTracker.getInstance().removeActivity(activity);
        }
        try {
            Field overrides = FeatureConfig.class.getDeclaredField("overrides");
            overrides.setAccessible(true);
            ((SparseBooleanArray) overrides.get(FeatureConfig.getInstance())).put(R.bool.enable_site_name, siteNames());
            // the process-wide answer DeepLinkUtil keeps for it is read again
            Field tablet = DeepLinkUtil.class.getDeclaredField("cachedTablet");
            tablet.setAccessible(true);
            tablet.set(null, null);
            // and so are the folders FileProvider keeps for an authority (each test has a data folder of its own)
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    protected boolean siteNames() {
        return false;
    }

    /** The multi-account build (site names on): a test runs it with {@code @Config(application = SiteNames.class)}. */
    public static class SiteNames extends TestWLApplication {
        @Override
        protected boolean siteNames() {
            return true;
        }
    }
}
