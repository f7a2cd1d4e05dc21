/*
 * Renders a list of action items (signatures to sign and to-dos) in a RecyclerView, plus an
 * optional guide row that the user can dismiss. setActionItems copies the caller's list into the
 * shared items field. Unless the guide preference is set, it also prepends a new UserBinder as a
 * placeholder, and getItemViewType sends any item with an empty id to the guide layout.
 * onCreateViewHolder picks a holder for each view type, and onBindViewHolder fills it. Tapping an
 * item opens its chat through MeetSdk; after a delay, the chat controller registered for that
 * board is asked to open the signature or to-do. If opening the chat fails with the not-found
 * code, a dialog is shown.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.binder.ui.util.PrefUtils;
import com.belrazo.mepsdk.MEPError;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import java.util.ArrayList;
import java.util.List;

class ActionItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This list is public and mutated in place: setActionItems replaces its contents, and the
     * guide's delete button removes index 0. Within this class, the guide placeholder is only ever
     * inserted at index 0.
     */
    public List<UserBinder> items = new ArrayList<>();

    private Context context;

    public ActionItemsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Both click paths share this dialog, and it is shown only when opening the chat fails with
     * the object-not-found code.
     */
    private void showNotFoundDialog() {
        new AlertDialogBuilder(context)
                .setTitle(AppResources.getString(R.string.No_longer_exists))
                .setMessage(AppResources.getString(R.string
                        .This_content_may_have_been_deleted_or_otherwise_removed))
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 is the guide row and type 2 is an action item; onCreateViewHolder relies on
        // these same numbers.
        if (StringUtils.isEmpty(items.get(position).getId())) {
            return 1;
        }
        return 2;
    }

    public void setActionItems(List<UserBinder> items) {
        this.items.clear();
        this.items.addAll(items);
        // The flag is written true only when the user deletes the guide, so with the default of
        // false the guide comes back on every reload until then.
        Object guideMessagePref = PrefUtils.getPref(context, "show_guide_message", false);
        if (!((Boolean) guideMessagePref)) {
            // The placeholder is inserted after addAll so that it lands at position 0 and shifts
            // every real item down by one.
            this.items.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        // Holders are recycled, so each branch sets every view state it uses, including clearing
        // the color filter when night mode does not apply.
        if (rawHolder instanceof GuideViewHolder) {
            // The white tint is applied only on Android 10 and later in night mode; in every other
            // case the filter is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && CommonHelper.isNightMode(context)) {
                ((GuideViewHolder) rawHolder).deleteButton.setColorFilter(Color.WHITE);
            } else {
                ((GuideViewHolder) rawHolder).deleteButton.setColorFilter(null);
            }
            ((GuideViewHolder) rawHolder).deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PrefUtils.setPref(context, "show_guide_message", true);
                    // Index 0 is assumed to be the guide, which holds because the guide is only
                    // inserted there; the full refresh then moves every row up by one.
                    items.remove(0);
                    notifyDataSetChanged();
                }
            });
        } else if (rawHolder instanceof ActionItemViewHolder) {
            final UserBinder item = items.get(position);
            // Equal times count as unread, so an item enabled exactly at the last-read time still
            // shows the dot. INVISIBLE keeps the dot's space in the layout.
            if (item.getEnabledTime() >= MyProfileInteractorImpl.getInstance().getCurrentUser().getActionItemsLastReadTime()) {
                ((ActionItemViewHolder) rawHolder).unreadIndicator.setVisibility(View.VISIBLE);
            } else {
                ((ActionItemViewHolder) rawHolder).unreadIndicator.setVisibility(View.INVISIBLE);
            }

            // Only the exact type string "signature" takes this branch; every other type is
            // rendered as a to-do.
            if (item.getItemType().equals("signature")) {
                ActionItemViewHolder holder = (ActionItemViewHolder) rawHolder;
                holder.actionImage.setImageResource(R.drawable.ic_action_item_sign);
                holder.actionText.setText(R.string.Your_turn_to_sign);
                // The entity is built from only the inner board id and the item id, and the title
                // text is read back from it.
                final SignatureFile signature = new SignatureFile();
                signature.setObjectId(item.getInnerBoardId());
                signature.setItemId(item.getItemId());
                holder.titleText.setText(signature.getName());
                holder.timeText.setText(DateUtils3.formatTimestamp(item.getEnabledTime()));

                rawHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chat is opened at the item's feed sequence, and the callback drives
                        // the follow-up step.
                        MeetSdk.openChat(item.getBoardId(), item.getFeedSequence(), new ApiCallback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                // The code waits one second before looking up the board's chat
                                // controller. If no controller is registered by then, nothing
                                // further opens and no error is shown.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SignatureFile signatureFile = new SignatureFile();
                                        signatureFile.setObjectId(item.getInnerBoardId());
                                        signatureFile.setItemId(item.getItemId());
                                        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(item.getBoardId(), "ChatController");
                                        if (controller != null) {
                                            // The sequence is passed as a decimal string built by
                                            // concatenation with an empty string.
                                            controller.openSignature("" + signatureFile.getSequence());
                                        }
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // Other error codes are ignored, so a failed open shows nothing
                                // unless the object is missing.
                                if (errorCode == MEPError.MEPObjectNotFoundError.getCode()) {
                                    showNotFoundDialog();
                                }
                            }
                        });
                    }
                });
            } else {
                ActionItemViewHolder holder = (ActionItemViewHolder) rawHolder;
                holder.actionImage.setImageResource(R.drawable.ic_action_item_todo);

                final BinderTodo todo = new BinderTodo();
                todo.setObjectId(item.getInnerBoardId());
                todo.setItemId(item.getItemId());
                // A due date of zero or less means none is set, so isDue is consulted only for a
                // positive date.
                if (todo.getDueDate() > 0 && DateUtils3.isDue(todo.getDueDate())) {
                    holder.actionText.setText(R.string.To_do_is_due_now);
                } else {
                    holder.actionText.setText(R.string.Todo_assigned_to_you);
                }

                holder.titleText.setText(todo.getName());
                holder.timeText.setText(DateUtils3.formatTimestamp(item.getEnabledTime()));

                rawHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MeetSdk.openChat(item.getBoardId(), item.getFeedSequence(), new ApiCallback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                // This follows the same flow as the signature path, but with a
                                // half-second delay and using the to-do entity captured at bind
                                // time.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(item.getBoardId(), "ChatController");
                                        if (controller != null) {
                                            controller.openTodo("" + todo.getSequence());
                                        }
                                    }
                                }, 500);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                if (errorCode == MEPError.MEPObjectNotFoundError.getCode()) {
                                    showNotFoundDialog();
                                }
                            }
                        });
                    }
                });
            }

            // The last row hides its divider. When the guide is present it is included in the
            // count, so the last position is still the last real item.
            if (position == getItemCount() - 1) {
                ((ActionItemViewHolder) rawHolder).divider.setVisibility(View.GONE);
            } else {
                ((ActionItemViewHolder) rawHolder).divider.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than 1 gets the action item layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.action_items_guide_layout, parent, false);
            return new GuideViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.action_items_item_layout, parent, false);
            return new ActionItemViewHolder(view);
        }
    }

    /**
     * The holder keeps only the delete icon; its tint and click handler are set on each bind.
     */
    class GuideViewHolder extends RecyclerView.ViewHolder {

        private ImageView deleteButton;

        public GuideViewHolder(View itemView) {
            super(itemView);
            deleteButton = (ImageView) itemView.findViewById(R.id.action_item_delete);
        }
    }

    /**
     * Row views are looked up once. The arrow is tinted with the branding color here at creation
     * rather than on bind, so a recycled holder keeps the color it was created with.
     */
    class ActionItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView unreadIndicator;
        private ImageView actionImage;
        private TextView actionText;
        private TextView titleText;
        private TextView timeText;
        private View divider;
        private ImageView arrowView;

        public ActionItemViewHolder(View itemView) {
            super(itemView);

            unreadIndicator = (ImageView) itemView.findViewById(R.id.unread_indicator);
            actionImage = (ImageView) itemView.findViewById(R.id.action_item_image);
            actionText = (TextView) itemView.findViewById(R.id.tv_action_item_action);
            titleText = (TextView) itemView.findViewById(R.id.tv_action_item_title);
            timeText = (TextView) itemView.findViewById(R.id.tv_action_item_time);
            divider = itemView.findViewById(R.id.divider_view);
            arrowView = (ImageView) itemView.findViewById(R.id.open_action_item_arrow);
            arrowView.setColorFilter(BrandingManager.getInstance().getBrandingColor());
        }
    }
}
