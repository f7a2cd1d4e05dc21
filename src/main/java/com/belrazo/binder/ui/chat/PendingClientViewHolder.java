/*
 * Drives a pending-client status row from a ChatClientPendingViewModel. bind must run first: it
 * looks up the row's views, wires the resend button and observes the view model's status LiveData,
 * so each new value calls refreshView. showStatus and showSending only write that LiveData, and
 * the redraw happens through the observer. refreshView sets color and texts from getStatus() and
 * the request flag, then updateActionVisibility sets the button and progress bar from the LiveData
 * value.
 */
package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.mepsdk.R;

public class PendingClientViewHolder {

    private Context context;
    public TextView resendView;
    private ImageView indicatorView;
    private TextView statusView;
    private TextView sendTimeView;
    private ProgressBar progressView;
    private PendingClientActionListener listener;
    /**
     * Only the value 10 is tested; it selects the unfollowed-account texts over the
     * left-conversation ones.
     */
    private int sourceType = 0;

    private ChatClientPendingViewModel viewModel;

    /**
     * owner must also be a LifecycleOwner because it is cast for observe. Each call registers
     * another observer, which is tied to that owner's lifecycle.
     */
    public void bind(Activity owner, ChatClientPendingViewModel viewModel, View view, int sourceType, PendingClientActionListener listener) {
        this.context = owner;
        this.viewModel = viewModel;
        this.listener = listener;
        this.sourceType = sourceType;

        indicatorView = view.findViewById(R.id.iv_indicator);
        statusView = view.findViewById(R.id.tv_status);
        sendTimeView = view.findViewById(R.id.tv_send_time);
        resendView = view.findViewById(R.id.tv_resend);
        progressView = view.findViewById(R.id.progressBar);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resend to pending client
                if (PendingClientViewHolder.this.listener != null) {
                    // A request not in status 20 goes to onResendClicked; everything else,
                    // including every non-request, goes to onInviteClicked.
                    if (PendingClientViewHolder.this.viewModel.isRequest()
                            && PendingClientViewHolder.this.viewModel.getStatus() != 20) {
                        PendingClientViewHolder.this.listener.onResendClicked(view);
                    } else {
                        PendingClientViewHolder.this.listener.onInviteClicked(view);
                    }
                }

            }
        });

        this.viewModel.getStatusData().observe((LifecycleOwner) owner, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                refreshView();
            }
        });
    }

    public void showStatus(int status) {
        if (viewModel != null) {
            this.viewModel.getStatusData().setValue(status);
        }
    }

    public void showSending() {
        if (viewModel != null) {
            // The value 100 makes updateActionVisibility swap the button for the progress bar.
            this.viewModel.getStatusData().setValue(100);
        }
    }

    /**
     * Unboxes the LiveData value, so a value must be set before this runs. 0 shows an enabled
     * button, 100 shows only the progress bar, and 200 shows a disabled button with the sent text.
     * Any other value keeps what refreshView set.
     */
    private void updateActionVisibility() {
        int status = viewModel != null ? viewModel.getStatusData().getValue() : 0;
        if (status == 0) {
            resendView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            resendView.setEnabled(true);
        } else if (status == 100) {
            resendView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else if (status == 200) {
            resendView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            resendView.setEnabled(false);
            // Replaces the label refreshView has just written, which is why this method runs after
            // the text branches.
            resendView.setText(viewModel.isRequest() ? context.getString(R.string.Request_Sent) : context.getString(R.string.Invite_Sent));
        }
    }

    /**
     * getStatus() 10 shows the waiting state with the last send time, and 20 shows the left or
     * unfollowed state. Any other status shows the timed-out state for requests only; for a
     * non-request, no view is touched before updateActionVisibility.
     */
    public void refreshView() {
        if (viewModel == null) {
            return;
        }

        if (viewModel.getStatus() == 10) {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_pending_client_warn));
            }
            if (statusView != null) {
                statusView.setText(context.getString(R.string.Waiting_for_Client_to_Join));
            }
            if (sendTimeView != null) {
                sendTimeView.setText(context.getString(R.string.Last_invitation_sent,
                        DateUtils3.formatTimestamp(viewModel.getSendTime())));
            }
            if (resendView != null) {
                resendView.setVisibility(View.VISIBLE);
                resendView.setText(context.getString(R.string.Resend_Invite));
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
        } else if (viewModel.getStatus() == 20) {
            if (indicatorView != null) {
                indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_unfollow_client_warn));
            }
            if (statusView != null) {
                if (sourceType != 10) {
                    statusView.setText(context.getString(R.string.Client_Left_Conversation));
                } else {
                    statusView.setText(context.getString(R.string.Client_Unfollowed_Account));
                }
            }
            if (sendTimeView != null) {
                if (sourceType != 10) {
                    sendTimeView.setText(context.getString(R.string.To_reactivate_send_an_invitation_with_a_link_to_join_the_conversation_again));
                } else {
                    sendTimeView.setText(context.getString(R.string.asking_follow_account));
                }
            }
            if (resendView != null) {

                resendView.setVisibility(View.VISIBLE);
                resendView.setText(context.getString(R.string.Send_Invite));
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
        } else {
            if (viewModel.isRequest()) {
                if (indicatorView != null) {
                    indicatorView.setColorFilter(context.getResources().getColor(R.color.color_chat_pending_client_warn));
                }
                if (statusView != null) {
                    statusView.setText(context.getString(R.string.Conversation_Timed_Out));
                }
                if (sendTimeView != null) {
                    sendTimeView.setText(context.getString(R.string.Ask_the_client_to_send_a_message_to_reactivate_this_conversation));
                }
                if (resendView != null) {
                    resendView.setVisibility(View.VISIBLE);
                    resendView.setText(context.getString(R.string.Send_Request));
                }
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }

        updateActionVisibility();
    }

    public interface PendingClientActionListener {
        void onResendClicked(View view);

        void onInviteClicked(View view);
    }
}
