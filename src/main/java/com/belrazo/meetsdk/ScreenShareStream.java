package com.belrazo.meetsdk;

/**
 * The stream of a screen share whose state changed.
 */
public interface ScreenShareStream {
}
