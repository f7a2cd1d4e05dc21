package com.belrazo.binder.ui.meet;

/**
 * The participant panel of a co-browse: its volume and whether the shared page is loading.
 */
public interface ParticipantListView {
    void showLoading();

    void hideLoading();

    void onVolumeChanged(int volume);
}
