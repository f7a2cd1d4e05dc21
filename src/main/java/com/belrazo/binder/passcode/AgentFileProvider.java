package com.belrazo.binder.passcode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.filechooser.FileApi;
import com.belrazo.binder.filechooser.FileBrowserFragment;
import com.belrazo.binder.filechooser.FileChooserManager;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.ItemInteractorImpl;
import com.belrazo.binder.ui.common.MXFileBrowserActivity;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.List;

/**
 * The file browser's source: the agent files the server offers the signed-in user (the first of
 * them), read through a PasscodeFileApi. openDocument opens the browser in MXFileBrowserActivity.
 */
public class AgentFileProvider implements FileChooserManager.Provider2 {
    private AgentFile agentFile;

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public String getName() {
        return agentFile == null ? null : agentFile.getName();
    }

    @Override
    public void showPicker(Activity activity) {
        openDocument(activity, null, null);
    }

    @Override
    public FileApi createApi(FileBrowserFragment fragment) {
        return agentFile == null ? null : new PasscodeFileApi(agentFile, fragment);
    }

    /**
     * The browser opens once the agent files are fetched, so that its api and title have the file.
     */
    @Override
    public void openDocument(final Context context, String downloads, String requestFrom) {
        final Bundle args = new Bundle();
        args.putString("downloads", downloads);
        args.putString("REQUEST_FROM", requestFrom);
        new ItemInteractorImpl().retrieveItems(new Callback<List<AgentFile>>() {
            @Override
            public void onCompleted(List<AgentFile> files) {
                agentFile = files.isEmpty() ? null : files.get(0);
                UiUtils.showFragment(context, MXFileBrowserActivity.class, FileBrowserFragment.class.getName(), args, null);
            }

            @Override
            public void onError(int errorCode, String message) {
                agentFile = null;
                UiUtils.showFragment(context, MXFileBrowserActivity.class, FileBrowserFragment.class.getName(), args, null);
            }
        });
    }
}
