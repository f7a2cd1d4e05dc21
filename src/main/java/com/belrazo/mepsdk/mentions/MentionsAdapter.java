package com.belrazo.mepsdk.mentions;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTag;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.BBCodeSpan;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.binder.ui.util.HighlightType;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

public class MentionsAdapter extends RecyclerView.Adapter<MentionsAdapter.MentionViewHolder> {
    public interface OnMentionClickListener {
        void onMentionClick(MentionItem item);
    }

    private final List<MentionItem> items = new ArrayList<>(0);
    private final OnMentionClickListener listener;
    private final long lastReadTime;

    public MentionsAdapter(OnMentionClickListener listener) {
        this.listener = listener;
        UserTag tag = MyProfileInteractorImpl.getInstance().getTagByKey("Mention_List_Last_Timestamp");
        if (tag == null) {
            lastReadTime = 0;
        } else {
            lastReadTime = Long.valueOf(tag.getValue());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final MentionViewHolder holder, int position) {
        final MentionItem item = items.get(position);
        if (item == null)
            return;

        UserBinder sender = SessionManager.getInstance().getBinderManager().getBinder(item.getUserId());

        long timestamp = item.getUpdatedTime();
        // mentions newer than the last visit of the list are marked as unread
        boolean hasRead = timestamp > lastReadTime;
        holder.unreadIndicator.setVisibility(hasRead ? View.VISIBLE : View.GONE);

        Member user = item.getUser();
        if (user != null) {
            AvatarHelper.showAvatar(holder.avatarView, user, false);
        }

        String conversationName = BinderUtils.getBinderTitle(sender);
        if (TextUtils.isEmpty(conversationName)) {
            conversationName = item.getConversationName();
        }
        holder.conversationNameView.setText(AppResources.getFormattedString(R.string.in_x, conversationName));

        String postName = ShareUtils.getDisplayName(user);
        holder.userNameView.setText(postName);

        holder.messageView.setMaxLines(4);
        holder.messageView.setEllipsize(TextUtils.TruncateAt.END);
        holder.messageView.setNeedHighLightMentionMe(true);
        holder.messageView.setHighlightType(HighlightType.BOLD);
        holder.messageView.setTextColor(Color.BLACK);
        holder.messageView.setLineHeight(24);
        holder.messageView.setFirstBaselineToTopHeight(11);
        holder.messageView.setLastBaselineToBottomHeight(7);
        holder.messageView.setTextAppearance(R.style.Subtitle1_Regular);
        holder.messageView.setLinkClickable(true);
        holder.messageView.setImgClickable(true);
        holder.messageView.setRootViewClickEnabled(false);
        holder.messageView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
            }

            @Override
            public boolean onViewTouch(View view) {
                return false;
            }

            @Override
            public void onViewLongClick(View view) {
            }

            @Override
            public void onSpanClick(BBCodeSpan span) {
            }

            @Override
            public void onImageClick(ImageView imageView) {
                UiUtils.previewImage(imageView.getContext(), imageView);
            }
        });

        PostEntity postEntity = item.getContent();
        if (postEntity != null) {
            String postContent = postEntity.getText();
            holder.messageView.setText(postContent);
        }

        String dateString = DateUtils3.formatTimestamp(timestamp);
        holder.dateView.setText(dateString);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onMentionClick(item);
                }
            }
        });
    }

    @Override
    public MentionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mentions_list, parent, false);
        return new MentionViewHolder(v);
    }

    public void setItems(List<MentionItem> mentionItems) {
        this.items.clear();
        this.items.addAll(mentionItems);
    }

    public static class MentionViewHolder extends RecyclerView.ViewHolder {
        View unreadIndicator;
        MXCoverView avatarView;
        TextView userNameView;
        TextView dateView;
        FlexibleRichTextView messageView;
        TextView conversationNameView;

        public MentionViewHolder(View itemView) {
            super(itemView);
            unreadIndicator = itemView.findViewById(R.id.unread_indicator_mentions_list);
            userNameView = itemView.findViewById(R.id.tv_user_name_mentions_list);
            dateView = itemView.findViewById(R.id.tv_date_mentions_list);
            avatarView = itemView.findViewById(R.id.avatar_mentions_list);
            messageView = itemView.findViewById(R.id.tv_message_mentions_list);
            conversationNameView = itemView.findViewById(R.id.tv_conversation_name_mentions_list);
        }
    }
}
