package com.belrazo.mepsdk.calendar;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A cell of the calendar's day strip; a tap reports the cell's position.
 */
public abstract class CalendarItemHolder extends RecyclerView.ViewHolder {

    public CalendarItemHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDayClick(v, getAdapterPosition());
            }
        });
    }

    public abstract void bind(Object data, int position, int selectedPosition);

    public abstract void onDayClick(View view, int position);
}
