/*
 * The row position and the frequency type are the same number: Never 0, Daily 1, Weekly 2, Monthly
 * 3. Both the checked row and the value set on a click depend on that. A click resets the interval
 * to 1, clears the chosen days, and lets RecurringMeetUtils derive them from the meet's start in
 * the argument zone. The activity then finishes with the entity as its result.
 */
package com.belrazo.binder.framework.repeat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.RecurringMeetUtils;

import org.parceler.Parcels;

import java.util.TimeZone;

/**
 * Picks how a meet repeats: never, daily, weekly or monthly. Weekly and monthly repeat on the
 * weekday or day of month of the meet's start ("startTime") in its zone ("extra_timezone"). The
 * edited "RepeatEntity" is the activity's result.
 */
public class RepeatFragment extends ListFragment {
    private RepeatEntity entity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entity = Parcels.unwrap(getArguments().getParcelable("RepeatEntity"));
        if (entity == null) {
            // A missing entity is replaced with a new one, so later steps never see null.
            entity = new RepeatEntity(0, 4);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] options = {getString(R.string.Never), getString(R.string.Daily), getString(R.string.Weekly), getString(R.string.Monthly)};
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, options));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Checking by frequency type only works while the rows stay in this order.
        getListView().setItemChecked(entity.getFreqType(), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping Weekly stores 2, because the row index is stored as is.
        entity.setFreqType(position);
        entity.setInterval(1);
        // Old days are dropped first so the days computed from the start time replace them instead
        // of adding to them.
        entity.setSelectDays(null);
        TimeZone timeZone = (TimeZone) getArguments().getSerializable("extra_timezone");
        RecurringMeetUtils.setSelectDaysFromDate(timeZone, getArguments().getLong("startTime"), entity);
        Intent data = new Intent();
        data.putExtra("RepeatEntity", Parcels.wrap(entity));
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
