package com.belrazo.mepsdk.chat.pin;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Util;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PinItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Re-sorted with comparator after every set, add and remove, so a list index always equals the
     * adapter position.
     */
    private List<PinItem> items = new ArrayList<>();
    private Listener listener;
    /**
     * Orders newest first. With lhs at 100 and rhs at 200, r > l returns 1, so lhs sorts after
     * rhs. Comparing instead of subtracting avoids narrowing a long difference to an int.
     */
    private Comparator<PinItem> comparator = new Comparator<PinItem>() {
        @Override
        public int compare(PinItem lhs, PinItem rhs) {
            long l = lhs.getTimestamp();
            long r = rhs.getTimestamp();
            return r > l ? 1 : (r < l ? -1 : 0);
        }
    };
    /**
     * Set on a long press and read by the host through getSelectedItem. It is never cleared, so it
     * holds the last long-pressed item.
     */
    private PinItem selectedItem;

    private void bindCommentItem(CommentViewHolder viewHolder, PinItem item) {
        // Only the id and binder id are set, so the actor, time and text shown all come from what
        // PostEntity's getters return for those ids.
        PostEntity postEntity = new PostEntity();
        postEntity.setId(item.getItemId());
        postEntity.setBinderId(item.getBinderId());
        Member member = postEntity.getActor();
        viewHolder.titleView.setText(ShareUtils.getDisplayName(member));
        viewHolder.timeView.setText(DateUtils3.formatTime(postEntity.getCreatedTime()));
        AvatarHelper.showUserCover(viewHolder.avatarView, member, false);
        viewHolder.contentView.setText(postEntity.getText());
    }

    private void bindFileItem(final FileViewHolder viewHolder, final PinItem item) {
        final FileEntity file = new FileEntity();
        file.setId(item.getItemId());
        file.setBinderId(item.getBinderId());
        Member member = file.getOwner();
        viewHolder.titleView.setText(file.getName());
        viewHolder.contentView.setText(ShareUtils.getDisplayName(member) + " • " + DateUtils3.formatTime(file.getCreatedTime()));
        // First branch: a thumbnail with no local path and size 0. Its placeholder drawable is
        // loaded as the image itself and is also used as the placeholder and the error image.
        if (file.getThumbnail() != null && StringUtils.isEmpty(file.getThumbnail().getPath()) && file.getThumbnail().getSize() == 0) {
            RequestOptions options = new RequestOptions();
            Drawable defaultDrawable = com.belrazo.binder.ui.util.FileThumbnailUtil.getPlaceholderDrawable(file.getThumbnail());
            options.placeholder(defaultDrawable).error(defaultDrawable).transform(new RoundedCornersTransform(com.belrazo.binder.ui.app.AppResources.getDimensionPixelSize(R.dimen.dimen_4)));
            com.bumptech.glide.Glide.with(viewHolder.iconView).load(defaultDrawable).apply(options).skipMemoryCache(false).into(viewHolder.iconView);
        } else if (file.getThumbnail() != null && file.getThumbnail().canDownload() && StringUtils.isEmpty(file.getThumbnail().getPath())) {
            file.getThumbnail().download(new BaseEntity.EntityCallback() {
                @Override
                public void onCompleted(String jsonData, String rawData) {
                    // By the time the download finishes, the holder may have been recycled for
                    // another row. The check stops the thumbnail from being drawn into the wrong
                    // item.
                    if (isBoundTo(viewHolder, item)) {
                        loadThumbnail(viewHolder.iconView, file);
                    }
                }

                @Override
                public void onProgress(String jsonData, long current, long total) {
                    // NOP.
                }

                @Override
                public void onError(String jsonData, int retCode, String rawData) {
                    // NOP.
                }
            });
        } else {
            // Reached when the thumbnail is null or already has a local path. loadThumbnail
            // handles the null case itself.
            loadThumbnail(viewHolder.iconView, file);
        }
    }

    /**
     * Same three-branch thumbnail logic as bindFileItem. Passing a SignatureFile to loadThumbnail
     * works because it is a FileEntity.
     */
    private void bindSignatureItem(final FileViewHolder viewHolder, final PinItem item) {
        final SignatureFile file = new SignatureFile();
        file.setId(item.getItemId());
        file.setBinderId(item.getBinderId());
        Member member = file.getOwner();
        viewHolder.titleView.setText(file.getName());
        viewHolder.contentView.setText(ShareUtils.getDisplayName(member) + " • " + DateUtils3.formatTime(file.getCreatedTime()));
        if (file.getThumbnail() != null && StringUtils.isEmpty(file.getThumbnail().getPath()) && file.getThumbnail().getSize() == 0) {
            RequestOptions options = new RequestOptions();
            options.transform(new RoundedCornersTransform(com.belrazo.binder.ui.app.AppResources.getDimensionPixelSize(R.dimen.dimen_4))).placeholder(com.belrazo.binder.ui.util.FileThumbnailUtil.getPlaceholderDrawable(file.getThumbnail())).error(com.belrazo.binder.ui.util.FileThumbnailUtil.getPlaceholderDrawable(file.getThumbnail()));
            com.bumptech.glide.Glide.with(viewHolder.iconView).load(com.belrazo.binder.ui.util.FileThumbnailUtil.getPlaceholderDrawable(file.getThumbnail())).apply(options).skipMemoryCache(false).into(viewHolder.iconView);
        } else if (file.getThumbnail() != null && file.getThumbnail().canDownload() && StringUtils.isEmpty(file.getThumbnail().getPath())) {
            file.getThumbnail().download(new BaseEntity.EntityCallback() {
                @Override
                public void onCompleted(String jsonData, String rawData) {
                    if (isBoundTo(viewHolder, item)) {
                        loadThumbnail(viewHolder.iconView, file);
                    }
                }

                @Override
                public void onProgress(String jsonData, long current, long total) {
                    // NOP.
                }

                @Override
                public void onError(String jsonData, int retCode, String rawData) {
                    // NOP.
                }
            });
        } else {
            loadThumbnail(viewHolder.iconView, file);
        }
    }

    /**
     * getAdapterPosition gives NO_POSITION for a holder that is removed or awaiting layout. The
     * size check covers a list that has shrunk since the bind, and equals confirms the row still
     * holds the same pin.
     */
    private boolean isBoundTo(RecyclerView.ViewHolder holder, PinItem item) {
        int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && position < items.size() && items.get(position).equals(item);
    }

    private void bindTodoItem(FileViewHolder viewHolder, PinItem item) {
        BinderTodo todo = new BinderTodo();
        todo.setId(item.getItemId());
        todo.setBinderId(item.getBinderId());
        Member member = todo.getCreator();
        viewHolder.titleView.setText(todo.getName());
        viewHolder.contentView.setText(ShareUtils.getDisplayName(member) + " • " + DateUtils3.formatTime(todo.getCreatedTime()));
        viewHolder.iconView.setImageResource(R.drawable.ic_pin_item_todo);
    }

    private void bindTransactionItem(FileViewHolder viewHolder, PinItem item) {
        BaseItem baseItem = new BaseItem();
        baseItem.setId(item.getItemId());
        baseItem.setBinderId(item.getBinderId());
        Member member = baseItem.getCreator();
        viewHolder.titleView.setText(baseItem.getTitle());
        viewHolder.contentView.setText(ShareUtils.getDisplayName(member) + " • " + DateUtils3.formatTime(baseItem.getCreatedTime()));
        viewHolder.iconView.setImageResource(R.drawable.ic_pin_transaction_item);
    }

    private void loadThumbnail(ImageView imageView, FileEntity fileEntity) {
        RequestOptions options = new RequestOptions();
        // The placeholder and error icon are chosen from the extension of the file name. For
        // example, a name ending in .pdf selects that extension's icon.
        options.placeholder(com.belrazo.binder.ui.util.FileHelper.getFileIconResId(com.belrazo.binder.ui.util.MimeTypes.getExtension(fileEntity.getName()))).error(com.belrazo.binder.ui.util.FileHelper.getFileIconResId(com.belrazo.binder.ui.util.MimeTypes.getExtension(fileEntity.getName()))).transform(new RoundedCornersTransform(com.belrazo.binder.ui.app.AppResources.getDimensionPixelSize(R.dimen.dimen_4)));
        com.bumptech.glide.Glide.with(imageView).load(fileEntity.getThumbnail() != null ? fileEntity.getThumbnail().getPath() : "").apply(options).skipMemoryCache(false).into(imageView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only "comment" maps to type 1. Every other type string, including unknown ones, gets
        // type 2 and the file-row layout.
        if ("comment".equals(items.get(position).getType())) {
            return 1;
        } else {
            return 2;
        }
    }

    public void addItems(Collection<PinItem> data) {
        // Appends without checking for duplicates. The sort then puts the new items in timestamp
        // order.
        items.addAll(data);
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final PinItem item = items.get(position);
        String itemType = item.getType();
        // The casts match getItemViewType: "comment" rows were created as CommentViewHolder, all
        // others as FileViewHolder.
        if ("comment".equals(itemType)) {
            bindCommentItem((CommentViewHolder) holder, item);
        } else if ("file".equals(itemType)) {
            bindFileItem((FileViewHolder) holder, item);
        } else if ("signature".equals(itemType)) {
            bindSignatureItem((FileViewHolder) holder, item);
        } else if ("todo".equals(itemType)) {
            bindTodoItem((FileViewHolder) holder, item);
        } else if ("transaction".equals(itemType)) {
            bindTransactionItem((FileViewHolder) holder, item);
        }

        // Listeners are replaced on every bind, so the closures capture the item now shown rather
        // than one from an earlier binding.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // When the binder's type is non-zero and the current user's status is true, the
                // press is consumed. No context menu opens and selectedItem is left unchanged.
                if (new Binder(item.getBinderId()).getBinderType() != 0 && MyProfileInteractorImpl.getInstance().getCurrentUser().getStatus()) {
                    return true;
                }
                onItemLongPressed(holder.getAdapterPosition());
                selectedItem = item;
                // Returning false leaves the long press unhandled, so the context menu that
                // PinFragment registered on the list can open. selectedItem has already been set
                // by then, which tells the menu which row was pressed.
                return false;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pin_item_message_layout, parent, false);
            return new CommentViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pin_item_file_todo_layout, parent, false);
            return new FileViewHolder(itemView);
        }
    }

    public PinItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Empty in this class; it is called with the holder's adapter position before selectedItem is
     * recorded.
     */
    public void onItemLongPressed(int position) {

    }

    /**
     * The collection is ignored and the whole list is redrawn. Rows are rebuilt from the same
     * PinItem objects.
     */
    public void onItemsUpdated(Collection<PinItem> data) {
        notifyDataSetChanged();
    }

    public void removeItems(Collection<PinItem> data) {
        // Removal relies on PinItem.equals. Removing items keeps the order sorted, so the re-sort
        // changes nothing in practice.
        items.removeAll(data);
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List<PinItem> data) {
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // do not affect the rows.
        items.clear();
        items.addAll(data);
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    public interface Listener {
        void onItemClick(PinItem item);
    }

    private class CommentViewHolder extends RecyclerView.ViewHolder {
        private MXCoverView avatarView;
        private TextView titleView;
        private TextView timeView;
        private TextView contentView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_item_pin);
            titleView = itemView.findViewById(R.id.tv_pin_item_title);
            timeView = itemView.findViewById(R.id.tv_pin_item_time);
            contentView = itemView.findViewById(R.id.tv_pin_item_content);
        }
    }

    private class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView contentView;

        public FileViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_item_pin);
            titleView = itemView.findViewById(R.id.tv_pin_item_title);
            contentView = itemView.findViewById(R.id.tv_pin_item_content);
        }
    }

    class RoundedCornersTransform extends BitmapTransformation {
        /**
         * Forms the disk-cache key together with the radius, so images rounded with different
         * radii are cached separately.
         */
        private final byte[] keyBytes = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Key.CHARSET);

        private int radius;

        public RoundedCornersTransform(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(keyBytes);
            // The radius is written as four big-endian bytes. For example, radius 8 adds 00 00 00
            // 08 to the digest.
            messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // The image is center-cropped to the target size first, so the corners are rounded on
            // the final visible bounds.
            Bitmap bitmap = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
            return TransformationUtils.roundedCorners(pool, bitmap, radius);
        }


        @Override
        public boolean equals(Object o) {
            // Two instances are equal when their radii match. Together with hashCode, this lets
            // Glide reuse cached results.
            return o instanceof RoundedCornersTransform && radius == ((RoundedCornersTransform) o).radius;
        }

        @Override
        public int hashCode() {
            // Depends only on radius, matching equals; the fixed seed is mixed in with the radius
            // hash.
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }

    }
}
