/*
 * Drives a chat status panel from a Binder's routing status number. bind looks up the panel's
 * views, wires its buttons to a RoutingListener and starts a repeating five-second refresh of the
 * dissatisfied counter. After that, each updateStatus call picks one transitTo method, which sets
 * the icon, its tint, the message and which buttons show. Buttons never change the status
 * themselves; they pass a requested status number to the listener, and the panel changes only when
 * updateStatus is called again. bind must run before updateStatus or refresh, because the views
 * are null until then, and release stops the refresh loop.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.button.MaterialButton;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingMaterialButton;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class AcdStatusController {
    private static final String TAG = "AcdStatusController";

    /**
     * Shared by both action buttons, so a label moved to the second button keeps the same
     * behaviour. It maps the current status to a requested one: 10 or 20 requests 40, 40 or 50
     * requests 10, and any other value, such as 12 or 0, keeps the initial 0 and requests 0. It
     * does nothing until bind has set the listener and updateStatus has stored a Binder.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null && routingStatus != null) {
                // an open or connected request gets closed, a closed one gets reopened
                long status = 0;
                if (routingStatus.getRoutingStatus() == 10 || routingStatus.getRoutingStatus() == 20) {
                    status = 40;
                } else if (routingStatus.getRoutingStatus() == 40 ||
                        routingStatus.getRoutingStatus() == 50) {
                    status = 10;
                }
                listener.onRouteRequest(status);
            }
        }
    };

    /**
     * Views looked up in bind; they stay null until then, so every transitTo method and
     * updateStatus depend on bind having run first.
     */
    private ImageView statusIcon;
    private TextView statusMessage;
    private TextView contentText;
    private BrandingMaterialButton actionButton;
    private BrandingMaterialButton actionButton2;
    private BrandingMaterialButton waitAgentButton;
    private MaterialButton cancelButton;

    private BrandingMaterialButton officeHoursButton;

    private Activity activity;
    /**
     * Last Binder passed to updateStatus; the click listeners and refresh read it and do nothing
     * while it is null.
     */
    private Binder routingStatus;
    private RoutingListener listener;
    /**
     * Set through setWaiting and read only by transitToCloseTimeout. The close-timeout, connected,
     * open-timeout and opened transitions all leave it false, so a true value affects at most one
     * close-timeout rendering.
     */
    private boolean waiting;

    /**
     * Status from the previous updateStatus call, used only in its log line; 0 before the first
     * call.
     */
    private long lastStatus = 0;

    /**
     * Receives the status number a button asks for; the controller does not apply it itself.
     */
    interface RoutingListener {
        void onRouteRequest(long status);
    }

    /**
     * Runs a self-rescheduling loop on the main thread. Each message 100 fetches the dissatisfied
     * number, stores it in the app-wide counter and queues the next message 5000 ms later, whether
     * or not the fetch succeeds. The loop ends only when release removes the pending message.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                SessionManager.getInstance().getUserInteractor().fetchDissatisfiedNumber(new com.belrazo.binder.model.interactor.Callback<Integer>() {
                    @Override
                    public void onCompleted(Integer dissatisfiedNumber) {
                        AppResources.getInstance().getDissatisfiedCounter().set(dissatisfiedNumber);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
                super.sendEmptyMessageDelayed(100, 1000 * 5);
            }
        }
    };

    /**
     * Reports whether the last laid-out line carries no ellipsis. A view with no Layout yet, or
     * with zero lines, counts as fully shown.
     */
    private boolean isTextFullyShown(TextView mTextView) {
        Layout layout = mTextView.getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set once when the controller is created and never reset, so the 1000 ms grace in
     * transitToCloseTimeout covers only the first second after construction.
     */
    private long startTime = System.currentTimeMillis();
    private void transitToCloseTimeout() {
        Log.d(TAG, "transitToCloseTimeout: ");
        long now = System.currentTimeMillis();
        long dura = now - startTime;
        Drawable drawable = statusIcon.getBackground();
        // Shows the plain send-a-message prompt instead of the no-agents panel when waiting was
        // set or when the controller is under a second old. Example: created at t=0, a status 50
        // arriving at 600 ms gives dura 600, under 1000, so the prompt shows. The same status at
        // 5000 ms with waiting false shows the no-agents panel with its wait and cancel buttons.
        if (waiting || dura < 1000) {
            contentText.setVisibility(View.GONE);
            waitAgentButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
            // A black multiplier zeroes the drawable's colour channels and the add colour replaces
            // them, so the icon background becomes a flat blue; updateStatus then lowers its
            // alpha.
            drawable.setColorFilter(new LightingColorFilter(Color.BLACK, AppResources.getColor(R.color.mxBlue)));
            statusMessage.setText(R.string.Send_a_message_to_get_connected_with_an_agent);
            actionButton.setVisibility(View.GONE);
            actionButton2.setVisibility(View.GONE);
            waiting = false;

        } else {
            contentText.setVisibility(View.VISIBLE);
            waitAgentButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.ic_acd_status_error);
            statusIcon.clearColorFilter();
            drawable.setColorFilter(new LightingColorFilter(Color.BLACK, AppResources.getColor(R.color.mxRed)));
            statusMessage.setText(R.string.No_agents_currently_available);
            contentText.setText(R.string.You_can_wait_for_an_agent_to_become_available_or_cancel_your_reques_and_try_again_later);

            actionButton.setVisibility(View.GONE);
            actionButton2.setVisibility(View.GONE);
            actionButton.setText(R.string.Try_again);
        }
    }

    /**
     * Used for statuses 0 and 40; both action buttons are hidden, so no click listener needs
     * restoring here.
     */
    private void transitToClosed() {
        Log.d(TAG, "transitToClosed: ");
        Drawable drawable = statusIcon.getBackground();

        contentText.setVisibility(View.GONE);
        waitAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_normal);
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, AppResources.getColor(R.color.mxBlue)));
        statusMessage.setText(R.string.Send_a_message_to_get_connected_with_an_agent);

        actionButton.setVisibility(View.GONE);
        actionButton2.setVisibility(View.GONE);

    }

    /**
     * Status 20 view: its END_CHAT button goes through actionClickListener, which requests 40.
     */
    private void transitToConnected() {
        Log.d(TAG, "transitToConnected: ");
        Drawable drawable = statusIcon.getBackground();
        waiting = false;

        contentText.setVisibility(View.GONE);
        waitAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_connectes);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, AppResources.getColor(R.color.mxGreen)));
        statusMessage.setText(R.string.You_are_connected_with_our_live_support);

        actionButton.setVisibility(View.VISIBLE);
        actionButton2.setVisibility(View.GONE);
        actionButton.setText(R.string.END_CHAT);
        // Restores the shared listener, because transitToUnableToConnect replaces it with a retry
        // listener; without this line END_CHAT would send the retry request.
        actionButton.setOnClickListener(actionClickListener);
    }

    private void transitToUnableToConnect() {
        Drawable drawable = statusIcon.getBackground();

        contentText.setVisibility(View.GONE);
        waitAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_error);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, AppResources.getColor(R.color.mxRed)));
        statusMessage.setText(R.string.Unable_to_establish_a_connection);

        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.Try_again);
        // This listener stays in place until a connected or opened transition restores the shared
        // one. Retry asks for 12 when the current status is 50 and for 10 with any other status.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && routingStatus != null) {
                    if (routingStatus.getRoutingStatus() == 50) {
                        listener.onRouteRequest(12);
                    } else {
                        listener.onRouteRequest(10);
                    }
                }
            }
        });
    }

    /**
     * Reached whenever ChatPresenter.isOfficeClosed is true, whatever the status number or the
     * noAgent flag.
     */
    private void transitToOfficeClosed() {
        Log.d(TAG, "transitToOfficeClosed: ");
        Drawable drawable = statusIcon.getBackground();

        contentText.setVisibility(View.GONE);
        waitAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);

        officeHoursButton.setEnabledColor(Color.parseColor("#28787880"));
        officeHoursButton.setEnabledTextColor(BrandingManager.getInstance().getBrandingColor());
        officeHoursButton.refreshColors();
        officeHoursButton.setText(R.string.View_Office_Hours);
        officeHoursButton.setVisibility(View.VISIBLE);
        statusMessage.setText(R.string.currently_closed_try_again);
        statusIcon.setImageResource(R.drawable.ic_office_hour_clock);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, Color.parseColor("#1f767680")));

        actionButton.setVisibility(View.GONE);
        actionButton2.setVisibility(View.GONE);
    }

    private void transitToOpenTimeout() {
        Log.d(TAG, "transitToOpenTimeout: ");
        Drawable drawable = statusIcon.getBackground();
        waiting = false;

        // Both action buttons stay hidden here, so the post-layout check in updateStatus moves
        // nothing.
        contentText.setVisibility(View.VISIBLE);
        waitAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
        actionButton2.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_open);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, AppResources.getColor(R.color.mxDarkYellow)));
        statusMessage.setText(R.string.An_agent_will_respond_when_one_is_available);
        contentText.setText(R.string.Please_send_any_additional_details_you_think_will_help_the_agent_in_completing_your_request);
    }

    /**
     * Status 10 view: its Cancel button goes through actionClickListener, which requests 40.
     */
    private void transitToOpened() {
        Log.d(TAG, "transitToOpened: ");
        Drawable drawable = statusIcon.getBackground();
        waiting = false;

        contentText.setVisibility(View.GONE);
        waitAgentButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        statusIcon.setImageResource(R.drawable.ic_acd_status_open);
        statusIcon.clearColorFilter();
        drawable.setColorFilter(new LightingColorFilter(Color.BLACK, AppResources.getColor(R.color.mxDarkYellow)));
        statusMessage.setText(R.string.Connecting_you_with_our_live_support);

        actionButton.setVisibility(View.VISIBLE);
        actionButton2.setVisibility(View.GONE);
        actionButton.setText(R.string.Cancel);
        // Re-attached for the same reason as in transitToConnected.
        actionButton.setOnClickListener(actionClickListener);
    }

    /**
     * Removes every pending message, which ends the five-second counter loop; the views and the
     * listener stay bound.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Call once before updateStatus. Each call queues another message 100, so a second bind
     * without release runs two refresh chains.
     */
    public void bind(Activity activity, View statusView, final RoutingListener routingListener) {
        this.activity = activity;
        this.listener = routingListener;

        statusView.setVisibility(View.VISIBLE);
        statusIcon = (ImageView) statusView.findViewById(R.id.acd_status_icon);
        statusMessage = (TextView) statusView.findViewById(R.id.acd_status_msg);
        actionButton = (BrandingMaterialButton) statusView.findViewById(R.id.acd_status_button);
        actionButton2 = (BrandingMaterialButton) statusView.findViewById(R.id.acd_status_button_2);

        contentText = (TextView) statusView.findViewById(R.id.acd_status_content);
        waitAgentButton = (BrandingMaterialButton) statusView.findViewById(R.id.button_wait_for_agent);
        waitAgentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the captured argument, not the field, and does not read the stored Binder;
                // the wait button always requests 12.
                if (routingListener != null) {
                    routingListener.onRouteRequest(12);
                }
            }
        });
        cancelButton = (MaterialButton) statusView.findViewById(R.id.button_cancel);
        cancelButton.setTextColor(BrandingManager.getInstance().getBrandingColor());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routingListener != null) {
                    // Cancel always requests 40, whatever the current status.
                    routingListener.onRouteRequest(40);
                }
            }
        });

        actionButton.setOnClickListener(actionClickListener);
        actionButton2.setOnClickListener(actionClickListener);

        officeHoursButton = (BrandingMaterialButton) statusView.findViewById(R.id.btn_view_office_hours);
        officeHoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the office hours screen only while an activity is bound.
                if (AcdStatusController.this.activity != null) {
                    Intent intent = OfficeHoursActivity.createIntent(AcdStatusController.this.activity);
                    AcdStatusController.this.activity.startActivity(intent);
                }
            }
        });

        // Starts the counter loop; the first fetch runs five seconds after bind.
        handler.sendEmptyMessageDelayed(100, 1000 * 5);
    }

    /**
     * Re-renders the stored Binder with noAgent false, so an unable-to-connect view gives way to
     * the plain status view. Does nothing before the first updateStatus, or when
     * ChatPresenter.ignoreToCheckOfficeStatus returns true for the stored Binder.
     */
    public void refresh() {
        if (routingStatus != null && !ChatPresenter.ignoreToCheckOfficeStatus(routingStatus)) {
            updateStatus(routingStatus, false);
        }
    }

    public void setWaiting(boolean wait) {
        this.waiting = wait;
    }

    /**
     * routingStatus must not be null, since the log line dereferences it before any check. The
     * office-closed check wins over noAgent, and noAgent wins over the status number. Statuses 0
     * and 40 share the closed view, and values outside the switch leave the views as they were.
     */
    public void updateStatus(Binder routingStatus, boolean noAgent) {
        Log.d(TAG, "routing status == " + routingStatus.getRoutingStatus() + "  tmpStatus==" + lastStatus);
        this.routingStatus = routingStatus;
        // Hidden up front, so only the office-closed transition, which shows it again, leaves it
        // visible.
        officeHoursButton.setVisibility(View.GONE);
        if (ChatPresenter.isOfficeClosed(this.routingStatus)) {
            Log.d(TAG, "updateACDStatus: office closed");
            transitToOfficeClosed();

        } else if (noAgent) {
            transitToUnableToConnect();
        } else {
            if (this.routingStatus != null) {
                switch ((int) this.routingStatus.getRoutingStatus()) {
                    case 0: {
                        transitToClosed();
                        break;
                    }
                    case 10: {
                        transitToOpened();
                        break;
                    }
                    case 12: {
                        transitToOpenTimeout();
                        break;
                    }
                    case 20: {
                        transitToConnected();
                        break;
                    }
                    case 40: {
                        transitToClosed();
                        break;
                    }
                    case 50: {
                        transitToCloseTimeout();
                        break;
                    }
                    default: {
                    }
                }
            }
        }
        // Runs after the next layout pass, when statusMessage has a Layout to measure. If the
        // message ends in an ellipsis, the primary button's label moves to actionButton2; once the
        // message fits again, the primary button returns. Example: status 20 shows END_CHAT on
        // actionButton; if the connected message is cut off, actionButton hides and actionButton2
        // shows END_CHAT instead.
        statusMessage.post(new Runnable() {
            @Override
            public void run() {
                if (actionButton.getVisibility() == View.VISIBLE) {
                    if (!isTextFullyShown(statusMessage)) {//need move to secondary button
                        actionButton.setVisibility(View.GONE);
                        actionButton2.setText(actionButton.getText());
                        actionButton2.setVisibility(View.VISIBLE);
                    }
                } else if (actionButton2.getVisibility() == View.VISIBLE) {
                    if (isTextFullyShown(statusMessage)) {
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton2.setVisibility(View.GONE);
                    }
                }
            }
        });
        if (this.routingStatus != null) {
            lastStatus = this.routingStatus.getRoutingStatus();
        }

        Drawable drawable = statusIcon.getBackground();
        // An alpha of 41 out of 255 leaves the flat tint from the transition at about 16% opacity
        // behind the icon.
        drawable.setAlpha(41);
        statusIcon.setBackground(drawable);
    }
}
