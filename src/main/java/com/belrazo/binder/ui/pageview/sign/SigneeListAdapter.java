/*
 * Binds signature requests into rows. Each row shows the actor's avatar ringed in a per-position
 * color, their display name, and a check badge when the request has elements. One row is selected
 * at a time. Binding the selected row is what calls the listener, so a tap or selectSigneeByUser
 * reports the selection by rebinding rows. shouldNotifyListener becomes the listener's scroll
 * argument, and skipCallback suppresses the call after forceRebind. setSignees replaces the list
 * without notifying, so the caller triggers the refresh.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.common.image.CircleBitmapTransformation;
import com.belrazo.binder.common.image.RoundedBorderTransformation;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.annotation.model.AnnotationElement;
import com.belrazo.binder.ui.annotation.model.AnnotationModel;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.BitmapSaver;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

public class SigneeListAdapter extends RecyclerView.Adapter<SigneeListAdapter.SigneeViewHolder> {

    private OnSigneeSelectedListener listener;

    /**
     * Starts empty, so the count is zero before setSignees; the caller's list is then held by
     * reference.
     */
    private List<SignatureRequest> signees = new ArrayList<>();

    class SigneeViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout layout;
        private ImageView iconView;
        private ImageView badgeView;
        private TextView nameView;

        public SigneeViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.signee_layout);
            iconView = itemView.findViewById(R.id.signee_icon);
            badgeView = itemView.findViewById(R.id.signee_completed_badge);
            nameView = itemView.findViewById(R.id.signee_name);
        }
    }

    public interface OnSigneeSelectedListener {
        /**
         * scroll is false only for the first selected-row bind after selectSigneeByUser, and true
         * otherwise.
         */
        public void onSigneeSelected(SignatureRequest signee, int position, boolean scroll);
    }

    /**
     * Read once when the adapter is constructed; each entry must be a string that Color.parseColor
     * accepts.
     */
    private String[] signerColors = AppResources.getAppContext().getResources().getStringArray(R.array.signer_color);
    /**
     * Index into signees. It defaults to 0, so the first row is selected before any tap.
     */
    private int selectedPosition = 0;
    private boolean shouldNotifyListener = true;
    private boolean skipCallback = false;

    @Override
    public int getItemCount() {
        return signees.size();
    }

    public void selectSigneeByUser(AnnotationElement event) {
        // Selects the first row whose actor equals the element's assignee. It does nothing when
        // the assignee is unknown, when no row matches, or when that row is already selected.
        UserEntity2 selectedAssignee  = AnnotationModel.getInstance().findUser(event.getAssigneeId());
        if (selectedAssignee == null) {
            return;
        }
        for (int i=0;i<signees.size(); i++) {
            if (selectedAssignee.equals(signees.get(i).getActor())) {
                if (i == selectedPosition) {
                    return;
                }
                selectedPosition = i;
                // The next bind of the selected row passes scroll=false to the listener, and the
                // flag is then reset to true.
                shouldNotifyListener = false;
                // Rebinds all rows so the old and new selected rows swap backgrounds.
                notifyItemRangeChanged(0, signees.size());
                return;
            }
        }
    }

    public void forceRebind() {
        // Stops only the next selected-row bind from calling the listener. The flag stays set
        // until that row is bound.
        skipCallback = true;
        notifyItemRangeChanged(0, signees.size());
    }

    public SignatureRequest getSignee(int position){
        // Returns null for any index outside the list instead of throwing.
        if (position < 0 || position >= signees.size()){
            return null;
        }
        return signees.get(position);
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(final SigneeViewHolder holder, final int position) {
        final SignatureRequest signee = signees.get(position);
        // A missing signee or actor clears the row, so a recycled holder shows no stale avatar,
        // name, badge or click handler.
        if (signee == null) {
            clearRow(holder);
            return;
        }
        final UserEntity2 actor = signee.getActor();
        if (actor == null) {
            clearRow(holder);
            return;
        }

        DrawableCrossFadeFactory.Builder options = new DrawableCrossFadeFactory.Builder();
        options.setCrossFadeEnabled(true);
        options.build();

        // The color cycles by row position: with four colors, row 5 would use index 1.
        int signerColor = Color.parseColor(signerColors[position % signerColors.length]);

        // The placeholder and error images are both the default avatar in a circle ringed with the
        // signer color. A loaded avatar gets a rounded border in that same color.
        Glide.with(holder.iconView.getContext()).load(AvatarUtils.getAvatarUrl(actor)).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(false).dontAnimate().placeholder(new CircleBitmapTransformation(BitmapSaver.toBitmap(AppResources.getDrawable(R.drawable.user_default_avatar)), 2, signerColor, 2, AppResources.getColor(R.color.mxBg1))).error(new CircleBitmapTransformation(BitmapSaver.toBitmap(AppResources.getDrawable(R.drawable.user_default_avatar)), 2, signerColor, 2, AppResources.getColor(R.color.mxBg1))).transform(new RoundedBorderTransformation(2, signerColor, 2, AppResources.getColor(R.color.mxBg1))).into(holder.iconView);

        holder.nameView.setText(ShareUtils.getDisplayName(signee.getActor()));

        holder.badgeView.setVisibility(signee.getElementsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.badgeView.setImageDrawable(new TintedIconDrawable(signerColor, R.drawable.checkmark_icon));

        if (position == selectedPosition) {
            holder.layout.setBackgroundResource(R.drawable.signee_selected_bg);
            // Because the listener fires during binding, each rebind of the selected row calls it
            // again unless skipCallback is set.
            if (listener != null && !skipCallback) {
                listener.onSigneeSelected(signee, position, shouldNotifyListener);
                shouldNotifyListener = true;
            }
            // Cleared after any bind of the selected row, whether or not the listener was called.
            skipCallback = false;
        } else {
            holder.layout.setBackgroundResource(R.drawable.signee_normal_bg);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects this row and rebinds every row; binding the new selected row then calls
                // the listener.
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public SigneeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the application context rather than the parent's context.
        LayoutInflater inflater = LayoutInflater.from(AppResources.getAppContext());
        View itemView = inflater.inflate(R.layout.signee_list_item, parent, false);

        return new SigneeViewHolder(itemView);
    }

    public void setSignees(List<SignatureRequest> signees) {
        this.signees = signees;
    }

    public void setOnSigneeSelectedListener(OnSigneeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels any pending avatar load for the row before clearing its image.
     */
    private void clearRow(SigneeViewHolder holder) {
        Glide.with(holder.iconView.getContext()).clear(holder.iconView);
        holder.iconView.setImageDrawable(null);
        holder.nameView.setText(null);
        holder.badgeView.setVisibility(View.GONE);
        holder.layout.setBackgroundResource(R.drawable.signee_normal_bg);
        holder.itemView.setOnClickListener(null);
    }
}
