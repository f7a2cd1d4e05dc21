package com.belrazo.binder.ui.meet;

/**
 * How the meet's video window is laid out.
 */
public class VideoWindow {

    public enum WindowMode {
        kAVVideoWindowModeNormal
    }
}
