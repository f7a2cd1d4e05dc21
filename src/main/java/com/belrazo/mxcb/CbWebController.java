/*
 * Drives a board that runs in a WebView page from native code: initialize builds the WebView,
 * startConference or joinConference loads the page from the configured server, and when loading
 * finishes the matching window.startCB or window.joinCB call is injected. Native requests reach
 * the page through evaluateJavascript, and each integer result is mapped to a CbErrorCode for the
 * caller's ResultCallback. Start, join and stop results reported as PENDING_CALL are finished
 * later by messages the page posts to JsBridge, which hands them to handleMessage on the main
 * thread. The four pending callback fields are shared state: while any is set, start, join,
 * assignControl, openUrl, selectTool and getTool refuse with INVALID_STATE. Each request method
 * fails with INVALID_STATE while webView is null, so initialize must come first, and cleanup
 * answers whatever is pending before destroying the WebView.
 */
package com.belrazo.mxcb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXTracer;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are read and written without locks; JsBridge posts page messages to the main looper
 * so that handleMessage runs on the same thread as the WebView calls, which Android requires to be
 * the view's own thread.
 */
public class CbWebController extends CbController {
    private static final String TAG = "CbWebController";
    /**
     * Set by startConference or joinConference; onPageFinished reads its meetInfo and shareToken
     * to build the injected call, and isServerOrigin uses serverHost to decide page permission
     * requests.
     */
    private CbConfig config;
    /**
     * Roster id of whoever holds control: empty until startConference sets it to the local
     * rosterId, then replaced by a successful assignControl or a cbControllerChanged message.
     */
    private String controllerRosterId;
    /**
     * Only startConference sets this; it becomes the last argument of window.startCB.
     */
    private String startParam;
    private WebView webView;
    //NON-NULL means API in progress
    private ResultCallback pendingStartCallback;
    /**
     * Start and join are finished by the injected script's result or by a startCB or joinCB
     * message, stop by the window.stopCB result or a stopCB message, and the request-stop slot by
     * a requestStopCB message or clearCBPendingApiCallbacks.
     */
    private ResultCallback pendingJoinCallback;
    private ResultCallback pendingStopCallback;
    private ResultCallback pendingRequestStopCallback;
    /**
     * Created lazily on the main looper by startRecording; cleanup sets it to null, which also
     * keeps a running task from posting itself again.
     */
    private Handler handler;
    /**
     * Non-null while a recording loop is scheduled; startRecording checks it so a second call does
     * not start a second loop.
     */
    private Runnable recordingTask;
    private Context context;
    private String displayName;
    /**
     * Only the low 24 bits reach the page, formatted by onPageFinished as #RRGGBB.
     */
    private int themeColor;
    /**
     * Registered with the page as androidWebView in setupWebView; cleanup drops it.
     */
    private JsBridge jsBridge;
    /**
     * Receives page events from handleMessage; once cleanup nulls it, later events are dropped.
     */
    private CbListener listener;

    /**
     * Only stores the context and listener; the WebView is built later by initialize, so until
     * then each request fails with INVALID_STATE.
     */
    public CbWebController(Context context, CbListener listener){
        this.context = context;
        this.webView = null;
        this.controllerRosterId = "";
        this.listener = listener;
    }

    /**
     * Check order decides the error: a null callback returns silently because there is nothing to
     * report to, bad input gives INVALID_PARAM, and a missing WebView or any operation in flight
     * gives INVALID_STATE. The page is only loaded here; the start call itself is injected from
     * onPageFinished, which chooses it because pendingStartCallback is set.
     */
    @Override
    public void startConference(CbConfig config, NetworkProxy proxy, String startParam, ResultCallback cb){
        log("startCBConference config=" + config);

        if (cb == null) {
            log("startCBConference invalid callback");
            return;
        }

        if (config == null) {
            log("startCBConference invalid config");
            cb.onError(CbErrorCode.INVALID_PARAM);
            return;
        }

        if (config.serverHost == null || config.serverHost.equals("")) {
            log("startCBConference invalid server host");
            cb.onError(CbErrorCode.INVALID_PARAM);
            return;
        }

        if (startParam == null || startParam.equals("")) {
            log("startCBConference invalid url");
            cb.onError(CbErrorCode.INVALID_PARAM);
            return;
        }

        if (this.webView == null) {
            log("startCBConference with mWebView == null");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        // One pending start, join, stop or request-stop blocks new requests, so a result coming
        // back from the page can only belong to one waiting callback.
        if (this.pendingStartCallback != null || this.pendingJoinCallback != null
                || this.pendingStopCallback != null || this.pendingRequestStopCallback != null ) {
            log("startCBConference failed, other operation in progress");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        // These are stored before loadUrl because onPageFinished reads config, startParam and
        // pendingStartCallback to build window.startCB; the starter is recorded as controller
        // right away.
        this.config = config;
        this.controllerRosterId = config.meetInfo.rosterId;
        this.pendingStartCallback = cb;
        this.startParam = startParam;

        // For serverHost h the page is loaded from h over https at /client/web/cb/cbwebview.html;
        // serverHost may carry a port, which isServerOrigin also honours.
        String urlValue = "https://" + config.serverHost + "/client/web/cb/cbwebview.html";
        this.webView.loadUrl(urlValue);
    }

    /**
     * Same checks as startConference except startParam, which join does not take; setting
     * pendingJoinCallback makes onPageFinished inject window.joinCB instead, passing
     * config.shareToken. controllerRosterId is left for the page to report through
     * cbControllerChanged.
     */
    @Override
    public void joinConference(CbConfig config, NetworkProxy proxy, ResultCallback cb){
        log("joinCBConference config=" + config);

        if (cb == null) {
            log("joinCBConference invalid callback");
            return;
        }

        if (config == null) {
            log("joinCBConference invalid config");
            cb.onError(CbErrorCode.INVALID_PARAM);
            return;
        }

        if (config.serverHost == null || config.serverHost.equals("")) {
            log("joinCBConference invalid server host");
            cb.onError(CbErrorCode.INVALID_PARAM);
            return;
        }

        if (this.webView == null) {
            log("joinCBConference with mWebView == null");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (this.pendingStartCallback != null || this.pendingJoinCallback != null
                || this.pendingStopCallback != null || this.pendingRequestStopCallback != null ) {
            log("startCBConference failed, other operation in progress");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        this.config = config;
        pendingJoinCallback = cb;

        String urlValue = "https://" + config.serverHost + "/client/web/cb/cbwebview.html";
        webView.loadUrl(urlValue);
    }

    /**
     * Unlike the other requests, only a pending stop blocks this one, so a stop can be issued
     * while a start or join is still waiting.
     */
    @Override
    public void stopConference(ResultCallback cb){
        log("stopCBConference");

        if (cb == null) {
            log("stopCBConference invalid callback");
            return;
        }

        if (this.webView == null) {
            log("stopCBConference with mWebView == null");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (this.pendingStopCallback != null ) {
            log("stopCBConference failed, stop in progress");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        // Stored before the script runs so that a stopCB message arriving later can finish it if
        // the script result is PENDING_CALL.
        this.pendingStopCallback = cb;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.evaluateJavascript("window.stopCB();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // A null result is ignored and the stop stays pending.
                    if (value == null) {
                        return;
                    }

                    CbErrorCode nativeErrorCode = CbErrorCode.UNKOWN_ERROR;
                    try{
                        // The script result must be a bare integer string; anything else throws
                        // here and the stop stays pending for a stopCB message.
                        nativeErrorCode = CbErrorCode.fromValue(Integer.parseInt(value));
                    }catch (NumberFormatException e){
                        android.util.Log.e("webview","parse error code error");
                        return;
                    }

                    // PENDING_CALL means the page answers later through a stopCB message, so the
                    // field stays set. Any other code takes and clears the slot before the
                    // callback runs, so a callback that starts a new operation is not turned away
                    // as busy.
                    if (nativeErrorCode != CbErrorCode.PENDING_CALL) {
                        ResultCallback pendingCB = pendingStopCallback;
                        pendingStopCallback = null;
                        if (pendingCB != null) {

                            if (nativeErrorCode == CbErrorCode.NO_ERROR) {
                                pendingCB.onSuccess();
                            } else {
                                pendingCB.onError(nativeErrorCode);
                            }
                        }
                    }
                }
            });
        } else {
            // evaluateJavascript does not exist before KitKat, so the stop fails at once and the
            // slot is freed again.
            log("stopCBConference failed with android SDK doesn't support webview executeJavascript");
            this.pendingStopCallback.onError(CbErrorCode.INVALID_PARAM);
            this.pendingStopCallback = null;
        }
    }

    /**
     * Asks the page to hand control to rosterId. No pending field is used, so the busy guard never
     * sees this call and the callback is answered only from the script result.
     */
    @Override
    public void assignControl(String rosterId, ResultCallback cb) {
        log("assignControl rosterId=" + rosterId);

        if (cb == null) {
            log("assignControl invalid callback");
            return;
        }

        if (rosterId == null || rosterId.isEmpty()) {
            cb.onError(CbController.CbErrorCode.INVALID_PARAM);
            return;
        }

        if (this.webView == null) {
            log("assignControl with mWebView == null");
            cb.onError(CbController.CbErrorCode.INVALID_STATE);
            return;
        }


        if (this.pendingStartCallback != null || this.pendingJoinCallback != null
                || this.pendingStopCallback != null || this.pendingRequestStopCallback != null ) {
            log("assignControl failed, other operation in progress");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // toJsString quotes and escapes the id, so an id containing a double quote is sent
            // with that quote escaped instead of ending the literal early.
            String controlRosterId = toJsString(rosterId);

            final String functionString = "window.assignCBControl(" + controlRosterId + ");";
            final String passRosterId = rosterId;
            final ResultCallback finalCallback = cb;
            this.webView.evaluateJavascript(functionString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value == null) {
                        return;
                    }

                    CbErrorCode nativeErrorCode = CbErrorCode.UNKOWN_ERROR;
                    try{
                        // Unlike stop, a result that is not an integer is reported as
                        // UNKOWN_ERROR, and PENDING_CALL goes to the callback as an error instead
                        // of being waited on.
                        nativeErrorCode = CbErrorCode.fromValue(Integer.parseInt(value));
                    }catch (NumberFormatException e){
                        android.util.Log.e("webview","parse error code error");
                        finalCallback.onError(CbErrorCode.UNKOWN_ERROR);
                        return;
                    }

                    if (nativeErrorCode == CbErrorCode.NO_ERROR) {
                        // The local controller id changes here at once; a later
                        // cbControllerChanged message from the page overwrites it and also updates
                        // focus.
                        controllerRosterId = passRosterId;
                        finalCallback.onSuccess();
                    } else {
                        finalCallback.onError(nativeErrorCode);
                    }
                }
            });
        } else {
            log("assignControl failed with android SDK doesn't support webview executeJavascript");
            cb.onError(CbErrorCode.INVALID_PARAM);
        }
    }

    /**
     * Pending callbacks are answered before the WebView is destroyed so no caller is left waiting:
     * start and join get INVALID_STATE, while stop and request-stop get onSuccess, because
     * clearCBPendingApiCallbacks reports those two as success for any code.
     */
    @Override
    public void cleanup() {
        log("cleanup cb start this=" + this);

        //clear pending callbacks
        clearCBPendingApiCallbacks(CbErrorCode.INVALID_STATE);

        context = null;
        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;

        // Removing the posted task and then nulling handler ends the recording loop; a run already
        // in progress sees the null handler and does not post again.
        if (handler != null && recordingTask != null) {
            handler.removeCallbacks(recordingTask);
        }
        handler = null;
        recordingTask = null;
        listener = null;
        jsBridge = null;

        log("cleanup cb end this=" + this);

        System.gc();
    }

    /**
     * Passes the URL to the page's window.openCB as a quoted string; the WebView itself does not
     * navigate. Results are mapped as in assignControl: a non-integer gives UNKOWN_ERROR, and
     * every other code, PENDING_CALL included, goes straight to the callback.
     */
    @Override
    public void openUrl(String urlString, ResultCallback cb) {
        log("openCBUrl url=" + urlString);

        if (cb == null) {
            log("openCBUrl invalid callback");
            return;
        }


        if (urlString == null || urlString.isEmpty()) {
            cb.onError(CbErrorCode.INVALID_PARAM);
            return;
        }


        if (this.webView == null) {
            log("openCBUrl with mWebView == null");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (this.pendingStartCallback != null || this.pendingJoinCallback != null
                || this.pendingStopCallback != null || this.pendingRequestStopCallback != null ) {
            log("openCBUrl failed, other operation in progress");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String name = toJsString(urlString);

            final String functionString = "window.openCB(" + name + ");";
            final ResultCallback finalCallback = cb;
            this.webView.evaluateJavascript(functionString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value == null) {
                        return;
                    }

                    CbErrorCode nativeErrorCode = CbErrorCode.UNKOWN_ERROR;
                    try{
                        nativeErrorCode = CbErrorCode.fromValue(Integer.parseInt(value));
                    }catch (NumberFormatException e){
                        android.util.Log.e("webview","parse error code error");
                        finalCallback.onError(CbErrorCode.UNKOWN_ERROR);
                        return;
                    }

                    if (nativeErrorCode == CbErrorCode.NO_ERROR) {
                        finalCallback.onSuccess();
                    } else {
                        finalCallback.onError(nativeErrorCode);
                    }
                }
            });
        } else {
            log("openCBUrl failed with android SDK doesn't support webview executeJavascript");
            cb.onError(CbErrorCode.INVALID_PARAM);
        }
    }

    /**
     * The tool's toString is placed between double quotes as it is; getTool and cbSwitchTool read
     * names back through parseTool.
     */
    @Override
    public void selectTool(CbTool tool, ResultCallback cb){
        log("selectTool type=" + tool);

        if (cb == null) {
            log("selectTool invalid callback");
            return;
        }


        if (this.webView == null) {
            log("selectTool with mWebView == null");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (this.pendingStartCallback != null || this.pendingJoinCallback != null
                || this.pendingStopCallback != null || this.pendingRequestStopCallback != null ) {
            log("selectTool failed, other operation in progress");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String functionString = "window.selectCBTool(\"" + tool + "\");";
            final ResultCallback finalCallback = cb;
            this.webView.evaluateJavascript(functionString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value == null) {
                        return;
                    }

                    CbErrorCode nativeErrorCode = CbErrorCode.UNKOWN_ERROR;
                    try{
                        nativeErrorCode = CbErrorCode.fromValue(Integer.parseInt(value));
                    }catch (NumberFormatException e){
                        android.util.Log.e("webview","parse error code error");
                        finalCallback.onError(CbErrorCode.UNKOWN_ERROR);
                        return;
                    }


                    if (finalCallback != null) {
                        if (nativeErrorCode == CbErrorCode.NO_ERROR) {
                            finalCallback.onSuccess();
                        } else {
                            finalCallback.onError(nativeErrorCode);
                        }
                    }
                }
            });
        } else {
            log("selectTool failed with android SDK doesn't support webview executeJavascript");
            cb.onError(CbErrorCode.INVALID_PARAM);
        }
    }

    /**
     * Unlike the other calls, a null script result is reported as INVALID_STATE instead of being
     * ignored. A non-null result, for example a JSON-quoted tool name, goes through parseTool,
     * which matches by substring, so the surrounding quotes do not matter.
     */
    @Override
    public void getTool(final ToolCallback cb){
        log("getTool");

        if (cb == null) {
            log("getTool invalid callback");
            return;
        }


        if (this.webView == null) {
            log("getTool with mWebView == null");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (this.pendingStartCallback != null || this.pendingJoinCallback != null
                || this.pendingStopCallback != null || this.pendingRequestStopCallback != null ) {
            log("getTool failed, other operation in progress");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String functionString = "window.getCBTool();";
            this.webView.evaluateJavascript(functionString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value == null) {
                        cb.onError(CbErrorCode.INVALID_STATE);
                    } else {
                        CbTool retTool = parseTool(value);
                        cb.onToolResult(retTool);
                    }
                }
            });
        } else {
            log("getCBTool failed with android SDK doesn't support webview executeJavascript");
            cb.onError(CbErrorCode.INVALID_PARAM);
        }
    }


    /**
     * Starts a loop on the main looper that sends one snapshot to the page about every 1000 ms,
     * the first without delay. Calling it again while recording keeps the single loop and still
     * reports success.
     */
    @Override
    public void startRecording(ResultCallback cb){
        log("startRecording");
        if (cb == null) {
            log("startRecording invalid callback");
            return;
        }

        if (this.webView == null) {
            log("startRecording with mWebView == null");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (recordingTask == null) {
            final int RECORD_INTERVAL = 1000;
            recordingTask = new Runnable() {
                // Each run posts itself again after sending its frame, so frames are spaced by the
                // interval plus the capture and encode time.
                public void run() {
                    sendRecordFrame();
                    if (handler != null) {
                        handler.postDelayed(this, RECORD_INTERVAL);
                    }
                }
            };

            handler.postDelayed(recordingTask, 0);
            cb.onSuccess();
        } else {
            cb.onSuccess();
        }
    }

    /**
     * Reports success whether or not a loop was running; nulling recordingTask lets a later
     * startRecording build a fresh one.
     */
    @Override
    public void stopRecording(ResultCallback cb){
        log("stopRecording");

        if (cb == null) {
            log("stopRecording invalid callback");
            return;
        }


        if (this.webView == null) {
            log("stopRecording with mWebView == null");
            cb.onError(CbErrorCode.INVALID_STATE);
            return;
        }

        if (handler == null) {
            cb.onSuccess();
            return;
        }

        if (recordingTask != null) {
            handler.removeCallbacks(recordingTask);
            recordingTask = null;
        }

        cb.onSuccess();
    }


    /**
     * Must come before any request: it stores the name and colour later passed to startCB or
     * joinCB and builds the WebView that every request checks for.
     */
    @Override
    public void initialize(String name, int color) {
        this.displayName = name;
        this.themeColor = color;
        setupWebView();
    }

    @Override
    public String getControllerRosterId() {
        return controllerRosterId;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    /*jsbridge for receiving js call*/
    public class JsBridge {
        /**
         * Main-looper handler; JavaScript interface methods are called on a WebView background
         * thread, so page messages are moved here before they touch controller state.
         */
        private Handler handler;
        private CbWebController owner;

        public JsBridge(CbWebController controller) {
            owner = controller;
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Entry point the page calls as androidWebView.asyncCallback with a JSON string. Parsing
         * happens on the calling thread; text that is not a JSON object is printed and dropped,
         * and only parsed objects are queued for handleMessage.
         */
        @JavascriptInterface
        public void asyncCallback(final String jsonStr) {

            try {
                final JSONObject json = new JSONObject(jsonStr);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        owner.handleMessage(json);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives the WebView input focus only when the local roster id equals the reported controller,
     * so focus stays on the controller's device; any other id, including an empty one, makes it
     * unfocusable and clears focus. A null id or a missing config or WebView changes nothing.
     */
    private void updateFocus(String controllerRosterId) {
        if (this.config == null || webView == null) {
            return;
        }

        if (controllerRosterId == null) {
            return;
        }

        if (this.config.meetInfo.rosterId.equals(controllerRosterId)) {
            this.webView.setFocusable(true);
            this.webView.setFocusableInTouchMode(true);
            this.webView.requestFocus();
            this.webView.requestFocusFromTouch();
        } else {
            this.webView.setFocusable(false);
            this.webView.setFocusableInTouchMode(false);
            this.webView.clearFocus();
        }
    }


    /**
     * Completes all pending API callbacks and returns whether any was pending.
     */
    private boolean clearCBPendingApiCallbacks(CbErrorCode errorCode){
        log("clearCBPendingApiCallbacks errorCode=" + errorCode);

        // All four slots are copied and nulled before any callback runs, so a callback that starts
        // a new operation passes the busy guard and no slot can be answered twice.
        ResultCallback tempPendingStartCallback   = pendingStartCallback;
        ResultCallback tempPendingJoinCallback  = pendingJoinCallback;
        ResultCallback tempPendingStopCallback   = pendingStopCallback;
        ResultCallback tempPendingRequestStopCallback = pendingRequestStopCallback;
        pendingStartCallback = null;
        pendingJoinCallback = null;
        pendingStopCallback = null;
        pendingRequestStopCallback = null;

        boolean bRet = false;

        if (tempPendingStartCallback != null) {
            // Only start and join honour errorCode; with INVALID_STATE from cleanup both receive
            // onError(INVALID_STATE).
            if (errorCode == CbErrorCode.NO_ERROR) {
                tempPendingStartCallback.onSuccess();
            } else {
                tempPendingStartCallback.onError(errorCode);
            }
            bRet = true;
        }

        if (tempPendingJoinCallback != null) {
            if (errorCode == CbErrorCode.NO_ERROR) {
                tempPendingJoinCallback.onSuccess();
            } else {
                tempPendingJoinCallback.onError(errorCode);
            }
            bRet = true;
        }

        // Stop and request-stop are reported as success whatever errorCode is.
        if (null != tempPendingStopCallback) {
            tempPendingStopCallback.onSuccess();
            bRet = true;
        }

        if (tempPendingRequestStopCallback != null) {
            tempPendingRequestStopCallback.onSuccess();
            bRet = true;
        }

        log("clearCBPendingApiCallbacks bRet=" + bRet);

        return bRet;
    }

    /**
     * Renders the WebView at its current size into an ARGB_8888 bitmap, compresses it as JPEG at
     * quality 75 and returns a data URL. Returns null before layout, when width or height is zero,
     * and when drawing or encoding throws an Exception. At 4 bytes per pixel a 1080x1920 view
     * needs 8,294,400 bytes of bitmap for every frame.
     */
    private String captureSnapshot() {
        if (this.webView == null) {
            return null;
        }

        int height = this.webView.getHeight();
        int width = this.webView.getWidth();

        if ( height <=0 || width <= 0) {
            return null;
        }


        try {
            final Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(canvasBitmap);
            this.webView.draw(canvas);

            // 从Bitmap转换得到Base64编码
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            byte[] bytes = stream.toByteArray();
            // NO_WRAP keeps the output on one line, because sendRecordFrame puts it inside a
            // double-quoted script literal where a line break would be a syntax error. The Base64
            // alphabet has no quotes or backslashes, so no escaping is needed there.
            String data = Base64.encodeToString(bytes, Base64.NO_WRAP);

            if (data == null || data.length() == 0) {
                return null;
            }

            return "data:image/jpeg;base64," + data;
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Matches by case-sensitive substring in the order PEN, ARROW, ERASER: ARROW wrapped in quotes
     * gives ARROW, lower-case pen gives NONE, and null gives null, which handleMessage uses to
     * skip the listener.
     */
    private CbTool parseTool(String toolString) {

        if (toolString == null) {
            return null;
        }

        CbTool retTool = CbTool.NONE;

        if (toolString.contains("PEN")) {
            retTool = CbTool.PEN;
        } else if (toolString.contains("ARROW")) {
            retTool = CbTool.ARROW;
        } else if (toolString.contains("ERASER")) {
            retTool = CbTool.ERASER;
        }

        return retTool;
    }

    /**
     * Builds a new WebView on the stored context, enables JavaScript and DOM storage, draws in
     * software, registers JsBridge as androidWebView, and installs the clients that answer page
     * permission requests and inject start or join once loading finishes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        this.webView = new WebView(this.context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the app's debuggable flag; the setting is static, so it
            // applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(
                    (this.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        this.jsBridge = new JsBridge(this);
        this.webView.addJavascriptInterface(this.jsBridge, "androidWebView");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Page requests for resources such as camera or microphone capture are granted in full
            // only when the origin is the configured server over https; every other origin is
            // denied. Before Lollipop no WebChromeClient is installed here.
            this.webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    if (isServerOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
        }


        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                android.util.Log.i("webview","onPageStarted");
            }

            // Runs after each page load but injects only when a start or join is pending, so a
            // reload with nothing pending sends nothing. The pending fields, not the URL, choose
            // between window.startCB and window.joinCB.
            @Override
            public void onPageFinished(WebView view, String url) {

                android.util.Log.i("webview","onPageFinished");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String functionString = null;
                    // For themeColor 0xFF3366CC the mask drops the alpha byte and this yields the
                    // quoted literal #3366CC; negative colour ints work the same because of the
                    // mask.
                    String colorInt = "\"" + String.format("#%06X", (0xFFFFFF & themeColor)) + "\"";
                    String nameString = toJsString(displayName);
                    String meetId = toJsString(CbWebController.this.config.meetInfo.meetId);
                    String rosterId = toJsString(CbWebController.this.config.meetInfo.rosterId);

                    String iamgeThumbnail = toJsString(CbWebController.this.config.meetInfo.serverUrl);
                    String token = toJsString(CbWebController.this.config.meetInfo.token);
                    // The busy guard lets only one of start and join be pending, so at most one of
                    // these two blocks builds a call.
                    if (pendingStartCallback != null) {
                        String cbUrl = toJsString(startParam);
                        functionString = "window.startCB(" + colorInt + ", " + nameString + ", "
                                + meetId + ", " + rosterId + ", " + iamgeThumbnail + ", " + token + ", " + cbUrl + ");";
                    }

                    if (pendingJoinCallback != null) {
                        String shareToken = toJsString(CbWebController.this.config.shareToken);
                        functionString = "window.joinCB(" + colorInt + ", " + nameString  + ", "
                                + meetId + ", " + rosterId + ", "
                                + shareToken + ", " + iamgeThumbnail + ", " + token + ");";
                    }

                    if (functionString == null) {
                        return;
                    }

                    CbWebController.this.webView.evaluateJavascript(functionString, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if ( value == null) {
                                return;
                            }

                            CbErrorCode nativeErrorCode = CbErrorCode.UNKOWN_ERROR;
                            try{
                                nativeErrorCode = CbErrorCode.fromValue(Integer.parseInt(value));
                            }catch (NumberFormatException e){
                                android.util.Log.e("webview","parse error code error");
                                return;
                            }

                            // As with stop, PENDING_CALL leaves the callback set for a later
                            // startCB or joinCB message; any other code clears the slot before the
                            // callback runs.
                            if (nativeErrorCode != CbErrorCode.PENDING_CALL) {
                                ResultCallback pendingCB = null;

                                if (pendingStartCallback != null) {
                                    pendingCB = pendingStartCallback;
                                    pendingStartCallback = null;
                                }

                                if (pendingJoinCallback != null) {
                                    pendingCB = pendingJoinCallback;
                                    pendingJoinCallback = null;
                                }

                                if (nativeErrorCode == CbErrorCode.NO_ERROR) {
                                    if (pendingCB != null) {
                                        pendingCB.onSuccess();
                                    }
                                } else {
                                    if (pendingCB != null) {
                                        pendingCB.onError(nativeErrorCode);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Without evaluateJavascript the page cannot be driven, so whichever of start
                    // or join is pending fails with INVALID_PARAM and its slot is freed.
                    log("start/joinCBConference failed with android SDK doesn't support webview executeJavascript");
                    if (pendingStartCallback != null) {
                        pendingStartCallback.onError(CbErrorCode.INVALID_PARAM);
                        pendingStartCallback = null;
                    }

                    if (pendingJoinCallback != null) {
                        pendingJoinCallback.onError(CbErrorCode.INVALID_PARAM);
                        pendingJoinCallback = null;
                    }
                }

                super.onPageFinished(view, url);
            }
        });
    }

    private void log(String msg)
    {
        // Every message here goes to MXTracer.outputServerLog under the class tag.
        MXTracer.outputServerLog(TAG, msg);
    }

    /**
     * Compares scheme, host ignoring case, and port, with a missing port counted as 443. For
     * serverHost h:8443 an https origin on host h and port 8443 matches, while the same host with
     * no port does not, since that counts as 443; for serverHost h, host H with no port matches.
     */
    private boolean isServerOrigin(Uri origin)
    {
        CbConfig cfg = this.config;
        if (origin == null || cfg == null || cfg.serverHost == null) {
            return false;
        }
        Uri server = Uri.parse("https://" + cfg.serverHost);
        String originHost = origin.getHost();
        int originPort = origin.getPort() == -1 ? 443 : origin.getPort();
        int serverPort = server.getPort() == -1 ? 443 : server.getPort();
        return "https".equalsIgnoreCase(origin.getScheme())
                && originHost != null
                && originHost.equalsIgnoreCase(server.getHost())
                && originPort == serverPort;
    }

    // Quotes a value as a JavaScript string literal so it cannot break out of the script.
    private static String toJsString(Object value)
    {
        // String.valueOf maps null to the text null first, so a null input becomes that
        // four-letter string literal, not a JavaScript null.
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * One tick of the recording loop: skips quietly when there is no WebView or no snapshot, for
     * example before layout, and otherwise passes the data URL to window.recordCB. The result is
     * only logged, so a failing page does not stop the loop.
     */
    private void sendRecordFrame(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (this.webView == null) {
                return;
            }

            String codeString = captureSnapshot();
            if (codeString == null  ) {
                return;
            }

            final String finalCodeString = codeString;
            String functionString = "window.recordCB(\"" + finalCodeString + "\");";

            this.webView.evaluateJavascript(functionString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value){
                    log("recordCB and errorCode is " + value);
                }
            });
        } else {
            log("recordCB failed with android SDK doesn't support webview executeJavascript");
        }
    }

    /**
     * Routes one page message by its type field. optString and optInt return an empty string and 0
     * for missing keys, so a message without type falls through to the last branch and is logged.
     */
    public void handleMessage(JSONObject msg) {
        if (msg == null) {
            log("empty message from webview");
            return;
        }

        String msgType =msg.optString("type");
        if (msgType.equals("cbStatus")) {
            CbStatus status = CbStatus.fromValue(msg.optInt("status"));

            if (listener != null) {
                listener.onStatusChanged(this, status);
            }
        } else if (msgType.equals("cbConnecting")) {
            if (listener != null) {
                listener.onConnectingChanged(this, true);
            }
        } else if (msgType.equals("cbConnected")) {
            if (listener != null) {
                listener.onConnectingChanged(this, false);
            }
        } else if (msgType.equals("cbError")) {
            CbErrorCode code = CbErrorCode.fromValue(msg.optInt("code"));

            if (listener != null) {
                listener.onError(this, code);
            }
        } else if (msgType.equals("cbControllerChanged")) {
            // A message without rosterId yields an empty id, which is stored and makes the WebView
            // give up focus.
            String controllerId = msg.optString("rosterId");
            this.controllerRosterId = controllerId;
            this.updateFocus(controllerId);

            if (listener != null) {
                listener.onControllerChanged(this, controllerId);
            }
        } else if (msgType.equals("cbOpenUrl")) {
            if (listener != null) {
                listener.onOpenUrl(this);
            }
        } else if (msgType.equals("cbSwitchTool")) {
            String toolString = msg.optString("tool");
            // An empty tool name ends handling without telling the listener; names that parseTool
            // does not recognise reach it as NONE.
            if (toolString.isEmpty()){
                return;
            }

            CbTool newTool = parseTool(toolString);
            if (listener != null && newTool != null) {
                listener.onToolSwitched(this, newTool);
            }
        } else if (msgType.equals("startCB")) {
            // startCB, joinCB, stopCB and requestStopCB finish operations whose result was
            // PENDING_CALL: another PENDING_CALL keeps waiting, any other code clears the slot and
            // answers it, and a message with no matching pending callback is ignored.
            CbErrorCode errorCode = CbErrorCode.fromValue(msg.optInt("code"));
            if (errorCode != CbErrorCode.PENDING_CALL) {
                if (pendingStartCallback != null) {
                    ResultCallback pendingCB = pendingStartCallback;
                    pendingStartCallback = null;
                    if (errorCode == CbErrorCode.NO_ERROR) {
                        pendingCB.onSuccess();
                    } else {
                        pendingCB.onError(errorCode);
                    }
                }
            }
        } else if (msgType.equals("joinCB")) {
            CbErrorCode errorCode = CbErrorCode.fromValue(msg.optInt("code"));

            if (errorCode != CbErrorCode.PENDING_CALL) {
                if (pendingJoinCallback != null) {
                    ResultCallback pendingCB = pendingJoinCallback;
                    pendingJoinCallback = null;
                    if (errorCode == CbErrorCode.NO_ERROR) {
                        pendingCB.onSuccess();
                    } else {
                        pendingCB.onError(errorCode);
                    }
                }
            }
        } else if (msgType.equals("stopCB")) {
            CbErrorCode errorCode = CbErrorCode.fromValue(msg.optInt("code"));

            if (errorCode != CbErrorCode.PENDING_CALL) {
                if (pendingStopCallback != null) {
                    ResultCallback pendingCB = pendingStopCallback;
                    pendingStopCallback = null;
                    if (errorCode == CbErrorCode.NO_ERROR) {
                        pendingCB.onSuccess();
                    } else {
                        pendingCB.onError(errorCode);
                    }
                }
            }
        } else if (msgType.equals("requestStopCB")) {
            CbErrorCode errorCode = CbErrorCode.fromValue(msg.optInt("code"));

            if (errorCode != CbErrorCode.PENDING_CALL) {
                if (pendingRequestStopCallback != null) {
                    ResultCallback pendingCB = pendingRequestStopCallback;
                    pendingRequestStopCallback = null;
                    if (errorCode == CbErrorCode.NO_ERROR) {
                        pendingCB.onSuccess();
                    } else {
                        pendingCB.onError(errorCode);
                    }
                }
            }
        } else {
            log("unhandle message type from webview:" + msgType);
        }
    }
}
