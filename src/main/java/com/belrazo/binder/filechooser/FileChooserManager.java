/*
 * Holds the process-wide file source provider in a lazily created singleton; getProvider returns
 * null until setProvider is called. Provider2 supplies the browser's layout mode, title, picker,
 * per-fragment FileApi and document opening.
 */
package com.belrazo.binder.filechooser;

import android.app.Activity;
import android.content.Context;

public class FileChooserManager {
    public interface Provider2 {
        int getMode();

        String getName();

        void showPicker(Activity activity);

        FileApi createApi(FileBrowserFragment fragment);

        void openDocument(Context context, String downloads, String requestFrom);
    }

    private static volatile FileChooserManager instance = null;
    private Provider2 provider = null;

    public static Provider2 getProvider() {
        return getInstance().provider;
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads, and the inner check stops a second instance from being created.
     */
    public static FileChooserManager getInstance() {
        if (instance == null) {
            synchronized (FileChooserManager.class) {
                if (instance == null) {
                    instance = new FileChooserManager();
                }
            }
        }
        return instance;
    }

    public void setProvider(Provider2 provider) {
        this.provider = provider;
    }
}
