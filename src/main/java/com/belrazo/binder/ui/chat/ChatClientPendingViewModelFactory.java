/*
 * Builds each ChatClientPendingViewModel around the one DataSource it was given, so the view model
 * provider can reach the package-private constructor.
 */
package com.belrazo.binder.ui.chat;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

/**
 * Makes the ChatClientPendingViewModel of one binder.
 */
public class ChatClientPendingViewModelFactory implements ViewModelProvider.Factory {
    private final ChatClientPendingViewModel.DataSource dataSource;

    public ChatClientPendingViewModelFactory(ChatClientPendingViewModel.DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // The cast throws ClassCastException when the provider asks for any other view model
        // class.
        return modelClass.cast(new ChatClientPendingViewModel(dataSource));
    }
}
