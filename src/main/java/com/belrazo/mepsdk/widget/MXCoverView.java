/*
 * Shows a conversation cover as either one avatar with a presence or social badge, a card grid of
 * up to four avatars, or a flat row of up to three avatars plus a count text. The constructor
 * reads the mode and the view's layout_height (as dp) and finds the hosting Activity, which every
 * Glide load is tied to. setSingleItem and setUsers store the given CoverItem objects in items,
 * inflate a child layout into this view and hand each item an ImageView to load into. Items are
 * built with CoverBuilder, and each item picks its own image source. Both public setters do
 * nothing until an Activity has been found.
 */
package com.belrazo.mepsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.design.card.MaterialCardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MXCoverView extends ConstraintLayout {
    /**
     * One-entry attribute array so obtainStyledAttributes can read this view's own layout_height;
     * index 0 refers to it.
     */
    private static final int[] HEIGHT_ATTRS = { android.R.attr.layout_height };

    private Activity activity;
    /**
     * Holds the items of the latest setUsers or setSingleItem call; each call clears it first.
     */
    private final List<CoverItem> items = new ArrayList<>(4);
    /**
     * Read from the mx_cover_mode attribute; 200 selects the flat layout, and any other value
     * selects the card layout.
     */
    private int coverMode = 100;
    /**
     * View height in dp; it drives corner radius, margins and text size.
     */
    private int coverSize = 0;

    public MXCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.MXCoverView, defStyle, 0);

        coverMode = a.getInt(R.styleable.MXCoverView_mx_cover_mode, 100);
        a.recycle();

        // Retrieve the layout_height of the view
        TypedArray tn = context.obtainStyledAttributes(attrs, HEIGHT_ATTRS);
        // Height in pixels divided by screen density, truncated by the cast; e.g. 144 px at
        // density 3.0 gives 48 dp.
        coverSize = (int) pxToDp(tn.getDimensionPixelOffset(tn.getIndex(0), 0));
        tn.recycle();

        // Walks the ContextWrapper chain until it reaches an Activity; if none is found, activity
        // stays null and both public setters return at once.
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                activity = (Activity) c;
                break;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }

        // setForceDarkAllowed exists from API 29; turning it off keeps the system's forced dark
        // mode from recoloring the backgrounds this view sets itself.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
    }

    private boolean isFlatMode() {
        return coverMode == 200;
    }

    /**
     * Inflates the card cover and fills up to four avatar slots from items; socialIndicator is a
     * drawable id, and 0 hides the badge.
     */
    private void setupCardLayout(int socialIndicator) {
        int userCount = items.size();
        // Only four slots exist, so extra items are ignored.
        userCount = userCount > 4 ? 4 : userCount;
        View view;
        Context context = getContext();
        ImageView[] avatars = new ImageView[4];
        view = LayoutInflater.from(context).inflate(R.layout.mep_conversation_cover_2, this, true);
        MaterialCardView cardView = view.findViewById(R.id.card_view);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                CommonHelper.isNightMode(context)) {
            // Night mode is only checked on API 29 and up; below that the card is always white.
            cardView.setCardBackgroundColor(0xFF000000);
        } else {
            cardView.setCardBackgroundColor(0xFFFFFFFF);
        }

        // Adjust radius
        if (coverSize >= 84) {
            // Radius is 12 dp for 84 dp and up, 8 dp for 48–68 dp, and 4 dp for everything else,
            // including 69–83 dp; loadRounded uses the same thresholds.
            cardView.setRadius(UiUtils.dpToPx(context, 12));
        } else if (coverSize <= 68 && coverSize >= 48) {
            cardView.setRadius(UiUtils.dpToPx(context, 8));
        } else {
            cardView.setRadius(UiUtils.dpToPx(context, 4));
        }
        // Adjust border
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cardView.getLayoutParams();
        // Margin is 1.5 dp from 38 dp up, else 1 dp; setSingleItem applies the same rule to its
        // avatar layout.
        if (coverSize >= 38) {
            lp.bottomMargin = UiUtils.dpToPx(getContext(), 1.5f);
            lp.rightMargin = UiUtils.dpToPx(getContext(), 1.5f);
        } else {
            lp.bottomMargin = UiUtils.dpToPx(getContext(), 1f);
            lp.rightMargin = UiUtils.dpToPx(getContext(), 1f);
        }
        cardView.setLayoutParams(lp);

        avatars[0] = view.findViewById(R.id.avatar1);
        avatars[1] = view.findViewById(R.id.avatar2);
        avatars[2] = view.findViewById(R.id.avatar3);
        avatars[3] = view.findViewById(R.id.avatar4);

        if (userCount == 1) {
            // With one user the second slot stays visible and shows a placeholder next to the
            // single avatar.
            avatars[1].setImageResource(R.drawable.ic_mep_avatar_placeholder2);
        }

        // One or two users hide the whole second row; three users hide only slot index 2, so the
        // third avatar sits in index 3.
        if (userCount == 1 || userCount == 2) {
            avatars[2].setVisibility(View.GONE);
            avatars[3].setVisibility(View.GONE);
        } else if (userCount == 3) {
            avatars[2].setVisibility(View.GONE);
        }

        ImageView socialIndicatorView = view.findViewById(R.id.social_indicator);
        if (socialIndicator == 0) {
            socialIndicatorView.setVisibility(View.GONE);
        } else {
            socialIndicatorView.setImageResource(socialIndicator);
            socialIndicatorView.setVisibility(View.VISIBLE);
        }

        // E.g. three items: item 0 goes to avatar1, item 1 to avatar2 and item 2 to avatar4.
        if (userCount == 3) {
            // With three items, the third one fills the last slot
            for (int i=0; i<userCount; i++) {
                CoverItem item = items.get(i);
                if (i == 2) {
                    item.loadInto(activity, avatars[3]);
                } else {
                    item.loadInto(activity, avatars[i]);
                }
            }
        } else {
            // With zero items the loop does not run and all four slots keep their layout defaults.
            for (int i=0; i<userCount; i++) {
                CoverItem item = items.get(i);
                item.loadInto(activity, avatars[i]);
            }
        }
    }

    /**
     * Inflates the flat cover with up to three avatars in a row, followed by a text taken from a
     * fourth item.
     */
    private void setupFlatLayout() {
        int userCount = items.size();
        int itemCount = Math.min(userCount, 3);
        View view;
        Context context = getContext();
        ImageView[] avatars = new ImageView[3];
        view = LayoutInflater.from(context).inflate(R.layout.mep_conversation_flat_cover, this, true);
        avatars[0] = view.findViewById(R.id.avatar1);
        avatars[1] = view.findViewById(R.id.avatar2);
        avatars[2] = view.findViewById(R.id.avatar3);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q &&
                CommonHelper.isNightMode(context)) {
            avatars[0].setBackgroundResource(R.drawable.bg_avatar_cover_dark);
            avatars[1].setBackgroundResource(R.drawable.bg_avatar_cover_dark);
            avatars[2].setBackgroundResource(R.drawable.bg_avatar_cover_dark);
        } else {
            avatars[0].setBackgroundResource(R.drawable.bg_avatar_cover);
            avatars[1].setBackgroundResource(R.drawable.bg_avatar_cover);
            avatars[2].setBackgroundResource(R.drawable.bg_avatar_cover);
        }

        TextView extraCountsView = view.findViewById(R.id.extra_counts);
        // With four or more items only the fourth item's text is shown, not its image; later items
        // are unused. Text size is a third of coverSize in dip, e.g. 48 dp gives 16.
        if (userCount < 4) {
            extraCountsView.setVisibility(GONE);
            view.findViewById(R.id.barrier3).setVisibility(GONE);
        } else {
            extraCountsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ((float)coverSize * 1.0f / 3));
            extraCountsView.setText(items.get(3).text);
        }

        // Trailing slots and their barriers are hidden together; e.g. two users hide avatar3 and
        // barrier2 and keep avatar1 and avatar2.
        if (userCount < 3) {
            avatars[2].setVisibility(GONE);
            view.findViewById(R.id.barrier2).setVisibility(GONE);
        }
        if (userCount < 2) {
            avatars[1].setVisibility(GONE);
            view.findViewById(R.id.barrier1).setVisibility(GONE);
        }

        for (int i=0; i<itemCount; i++) {
            CoverItem item = items.get(i);
            // Passing false makes the corner radius follow the coverSize thresholds, not the fixed
            // 6 dp.
            item.loadRounded(activity, avatars[i], coverSize, false);
        }
    }

    /**
     * Uses the application's display metrics, not this view's context, for the density.
     */
    private static float pxToDp(float px) {
        final DisplayMetrics dm = AppResources.getAppContext().getResources().getDisplayMetrics();
        return px / dm.density;
    }

    /**
     * One avatar source. Image sources are checked in the order file, resId, drawable, uri, and
     * only the first one set is loaded. The private constructor means items come from
     * CoverBuilder.
     */
    public static class CoverItem {
        private File file;
        private int resId = 0;
        private Drawable drawable;
        private Uri uri;
        private String text;
        /**
         * Package-private so setSingleItem can put it behind the name text as well as behind the
         * image.
         */
        Drawable background;

        private CoverItem() {
        }

        private boolean hasImage() {
            return file != null ||
                    resId != 0 ||
                    drawable != null ||
                    uri != null;
        }

        private boolean hasText() {
            return !TextUtils.isEmpty(text);
        }

        /**
         * Returns early for a null or destroyed Activity because Glide rejects loads for a
         * destroyed Activity. Only a uri gets the default-avatar placeholder and error image and a
         * circle crop. With no source set, only the background is applied.
         */
        void loadInto(Activity activity, ImageView view) {
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            if (background != null) {
                view.setBackground(background);
            }

            if (file != null) {
                Glide.with(activity).load(file).into(view);
            } else if (resId != 0) {
                Glide.with(activity).load(resId).into(view);
            } else if (drawable != null) {
                Glide.with(activity).load(drawable).into(view);
            } else if (uri != null) {
                Glide.with(activity).load(uri)
                         .placeholder(R.drawable.user_default_avatar)
                         .error(R.drawable.user_default_avatar)
                         .apply(RequestOptions.circleCropTransform())
                         .into(view);
            }
        }

        /**
         * If rounded is true the radius is a fixed 6 dp; otherwise it follows the coverSize
         * thresholds. Every source gets the RoundedCorners transform, and a uri also gets the
         * default avatar as placeholder and error image.
         */
        void loadRounded(Activity activity, ImageView view, int coverSize, boolean rounded) {
            if (activity == null || activity.isDestroyed()) {
                return;
            }

            if (background != null) {
                view.setBackground(background);
            }

            RoundedCorners requestOption = null;
            if (rounded) {
                requestOption = new RoundedCorners(UiUtils.dpToPx(activity, 6));
            } else {
                if (coverSize >= 84) {
                    requestOption = new RoundedCorners(UiUtils.dpToPx(activity, 12));
                } else if (coverSize <= 68 && coverSize >= 48) {
                    requestOption = new RoundedCorners(UiUtils.dpToPx(activity, 8));
                } else {
                    requestOption = new RoundedCorners(UiUtils.dpToPx(activity, 4));
                }
            }

            if (file != null) {
                Glide.with(activity).load(file)
                        .apply(RequestOptions.bitmapTransform(requestOption))
                        .into(view);
            } else if (resId != 0) {
                Glide.with(activity).load(resId)
                        .apply(RequestOptions.bitmapTransform(requestOption))
                        .into(view);
            } else if (drawable != null) {
                Glide.with(activity).load(drawable)
                        .apply(RequestOptions.bitmapTransform(requestOption))
                        .into(view);
            } else if (uri != null) {
                RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                        .load(uri);
                RequestOptions requestOptions = RequestOptions
                        .placeholderOf(R.drawable.user_default_avatar)
                        .error(R.drawable.user_default_avatar);
                requestBuilder.apply(requestOptions)
                        .apply(RequestOptions.bitmapTransform(requestOption))
                        .into(view);
            }
        }
    }

    /**
     * Each builder owns one item, and build returns that same instance, so setters called after
     * build still change it.
     */
    public static class CoverBuilder {
        private final CoverItem item = new CoverItem();

        public CoverBuilder setFile(File f) {
            item.file = f;
            return this;
        }

        public CoverBuilder setResId(int id) {
            item.resId = id;
            return this;
        }

        public CoverBuilder setUri(Uri uri) {
            item.uri = uri;
            return this;
        }

        public CoverBuilder setText(String text) {
            item.text = text;
            return this;
        }

        public CoverBuilder setBackground(Drawable drawable) {
            item.background = drawable;
            return this;
        }

        public CoverItem build() {
            return item;
        }
    }

    /**
     * Shows one avatar with at most one badge. presence and socialIndicator are drawable ids, and
     * 0 means none. showBackground both sets the avatar background and selects the fixed 6 dp
     * rounding.
     */
    public void setSingleItem(CoverItem item, int presence, int socialIndicator, boolean showBackground) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        items.clear();
        items.add(item);

        Context context = getContext();

        TextView nameView = findViewById(R.id.name);
        ImageView avatarView = findViewById(R.id.avatar);
        ImageView presenceView = findViewById(R.id.presence_indicator);
        ImageView socialView = findViewById(R.id.social_indicator);

        // Reuses views left by an earlier setSingleItem call; otherwise it clears any grid layout
        // and inflates the single-avatar layout.
        if (nameView == null || avatarView == null || presenceView == null) {
            removeAllViews();
            View view = LayoutInflater.from(context).inflate(R.layout.mep_avatar_presence, this, true);
            nameView = view.findViewById(R.id.name);
            avatarView = view.findViewById(R.id.avatar);
            presenceView = view.findViewById(R.id.presence_indicator);
            socialView = view.findViewById(R.id.social_indicator);

            ViewGroup avatarLayout = view.findViewById(R.id.avatar_layout);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) avatarLayout.getLayoutParams();
            if (coverSize >= 38) {
                lp.bottomMargin = UiUtils.dpToPx(getContext(), 1.5f);
                lp.rightMargin = UiUtils.dpToPx(getContext(), 1.5f);
            } else {
                lp.bottomMargin = UiUtils.dpToPx(getContext(), 1f);
                lp.rightMargin = UiUtils.dpToPx(getContext(), 1f);
            }
            avatarLayout.setLayoutParams(lp);
        }

        if (showBackground) {
            avatarView.setBackground(getResources().getDrawable(R.drawable.inbox_avatar_bg));
        } else {
            avatarView.setBackground(null);
        }

        // An image wins over text. With neither, both views are hidden and only the badges remain.
        if (item.hasImage()) {
            avatarView.setVisibility(VISIBLE);
            nameView.setVisibility(GONE);

            item.loadRounded(activity, avatarView, coverSize, showBackground);
        } else if (item.hasText()) {
            avatarView.setVisibility(GONE);
            nameView.setVisibility(VISIBLE);

            // Uses sp here, unlike the dip size in the flat layout; e.g. a 36 dp cover gives 12
            // sp.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((float)coverSize * 1.0f / 3));
            nameView.setText(item.text);

            if (item.background != null) {
                nameView.setBackground(item.background);
            }
        } else {
            avatarView.setVisibility(GONE);
            nameView.setVisibility(GONE);
        }

        // Presence takes priority, so the social badge only shows when presence is 0.
        if (presence != 0) {
            presenceView.setVisibility(VISIBLE);
            presenceView.setImageResource(presence);
            socialView.setVisibility(GONE);
        } else {
            presenceView.setVisibility(GONE);
            if (socialIndicator != 0) {
                socialView.setVisibility(VISIBLE);
                socialView.setImageResource(socialIndicator);
            } else {
                socialView.setVisibility(GONE);
            }
        }

    }

    /**
     * Copies users into items and rebuilds the cover in the current mode; socialIndicator is used
     * only by the card layout.
     */
    public void setUsers(List<CoverItem> users, int socialIndicator) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        // Both layouts inflate with attachToRoot set to true, so old children must go first or the
        // new cover would stack on the previous one.
        removeAllViews();
        items.clear();
        items.addAll(users);
        if (isFlatMode()) {
            setupFlatLayout();
        } else {
            setupCardLayout(socialIndicator);
        }
    }

}
