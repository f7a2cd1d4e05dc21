package com.belrazo.isdk.core;

/**
 * Receives the SDK core's notifications (see BinderSdk.setNotifier).
 */
public interface CoreNotifier {
}
