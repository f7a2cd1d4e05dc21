/*
 * Lists dial-in numbers by location for the region picker and marks the row whose location and
 * number match the pair given to the constructor. newView inflates each row once and stores a
 * ViewHolder as the view's tag. bindView fetches that holder and refills it from the item at the
 * position, so recycled rows are rebound rather than re-inflated.
 */
package com.belrazo.binder.ui.meet.dialin;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.ui.common.BaseItemAdapter;
import com.belrazo.mepsdk.R;

public class DialInAdapter extends BaseItemAdapter<MeetDialInNumber> {
    private String locationName;
    private String locationNumber;

    public DialInAdapter(Context context, String locationName, String locationNumber) {
        super(context);
        this.locationName = locationName;
        this.locationNumber = locationNumber;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        MeetDialInNumber phoneNumber = getItem(position);
        ViewHolder polls = (ViewHolder) view.getTag();
        polls.bind(phoneNumber);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dial_in_item, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.locationText = (TextView) view.findViewById(R.id.tv_location);
        viewHolder.selectedIcon = (ImageView) view.findViewById(R.id.iv_select);
        view.setTag(viewHolder);
        return view;
    }

    private class ViewHolder {
        public TextView locationText;
        public ImageView selectedIcon;

        public void bind(MeetDialInNumber number) {
            locationText.setText(number.getLocation());
            // The check mark shows only when both location and number equal the initial pair, so
            // two entries that share a location but differ in number are not both marked.
            // TextUtils.equals counts two nulls as equal.
            selectedIcon.setVisibility(TextUtils.equals(number.getLocation(), locationName) && TextUtils.equals(number.getNumber(), locationNumber) ? View.VISIBLE : View.GONE);
        }
    }
}
