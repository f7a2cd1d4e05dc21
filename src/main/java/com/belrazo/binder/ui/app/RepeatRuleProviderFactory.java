package com.belrazo.binder.ui.app;

/**
 * Gives the repeat rule provider the app registered with AppResources.registerRecurrenceProvider.
 */
public interface RepeatRuleProviderFactory {
    RepeatRuleProvider getProvider();
}
