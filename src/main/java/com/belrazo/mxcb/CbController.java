/*
 * Defines the operations and callbacks of a co-browse controller and holds one process-wide
 * instance. The `createInstance` method cleans up any earlier controller before creating a
 * `CbWebController`. Each enum maps the ints it carries to constants, and `fromValue` falls back
 * to a default constant for unknown values. Calls report through `ResultCallback` or
 * `ToolCallback`, and conference events go to the `CbListener` given at creation.
 */
package com.belrazo.mxcb;

import android.content.Context;
import android.webkit.WebView;

import com.belrazo.mxtp.NetworkProxy;

/**
 * A co-browse conference: a shared page that one participant controls and the others follow.
 * createInstance makes the one controller in use; releaseInstance cleans it up.
 */
public abstract class CbController {

    /**
     * Holds at most one controller; `createInstance` replaces it and `releaseInstance` clears it.
     */
    private static CbController instance;

    public enum CbErrorCode {
        NO_ERROR(0),
        INVALID_PARAM(1),
        INVALID_STATE(2),
        UNKOWN_ERROR(3),
        PENDING_CALL(4);

        private final int value;

        CbErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches by the carried int: `fromValue(4)` gives `PENDING_CALL`, while an unknown value
         * such as 9 gives `UNKOWN_ERROR`.
         */
        public static CbErrorCode fromValue(int value) {
            for (CbErrorCode code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return UNKOWN_ERROR;
        }
    }

    public enum CbStatus {
        None(0),
        Started(1);

        private final int value;

        CbStatus(int value) {
            this.value = value;
        }

        /**
         * Any value other than 0 or 1 falls back to `None`; this enum has no `getValue`.
         */
        public static CbStatus fromValue(int value) {
            for (CbStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return None;
        }
    }

    public enum CbTool {
        NONE(0),
        PEN(1),
        ARROW(2),
        ERASER(3);

        private final int value;

        CbTool(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value such as 7 falls back to `NONE`.
         */
        public static CbTool fromValue(int value) {
            for (CbTool tool : values()) {
                if (tool.value == value) {
                    return tool;
                }
            }
            return NONE;
        }
    }

    public interface ResultCallback {
        void onSuccess();

        void onError(CbErrorCode error);
    }

    public interface ToolCallback {
        void onToolResult(CbTool tool);

        void onError(CbErrorCode error);
    }

    /**
     * Receives the controller's events, with the controller passed in each call.
     */
    public interface CbListener {
        void onStatusChanged(CbController controller, CbStatus status);

        void onConnectingChanged(CbController controller, boolean connecting);

        void onError(CbController controller, CbErrorCode code);

        void onControllerChanged(CbController controller, String rosterId);

        void onOpenUrl(CbController controller);

        void onToolSwitched(CbController controller, CbTool tool);
    }

    public static CbController createInstance(Context context, CbListener listener) {
        // Releasing first makes the earlier controller run its cleanup instead of being dropped
        // while still active.
        releaseInstance();
        instance = new CbWebController(context, listener);
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            // Cleanup runs before the field is cleared; once the field is null, further calls do
            // nothing.
            instance.cleanup();
            instance = null;
        }
    }

    /**
     * Builds the page view, showing this participant with the given name and theme color.
     */
    public abstract void initialize(String name, int color);

    /**
     * Unlike `joinConference`, starting a conference also takes a start parameter.
     */
    public abstract void startConference(CbConfig config, NetworkProxy proxy, String startParam, ResultCallback cb);

    public abstract void joinConference(CbConfig config, NetworkProxy proxy, ResultCallback cb);

    public abstract void stopConference(ResultCallback cb);

    public abstract void assignControl(String rosterId, ResultCallback cb);

    public abstract void openUrl(String url, ResultCallback cb);

    public abstract void selectTool(CbTool tool, ResultCallback cb);

    public abstract void getTool(ToolCallback cb);

    public abstract void startRecording(ResultCallback cb);

    public abstract void stopRecording(ResultCallback cb);

    public abstract String getControllerRosterId();

    public abstract WebView getWebView();

    public abstract void cleanup();
}
