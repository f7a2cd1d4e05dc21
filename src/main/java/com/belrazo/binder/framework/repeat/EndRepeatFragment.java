/*
 * Reads the edited RepeatEntity from the arguments and offers two rows, Never and On date. Never
 * at once sets end type 4, clears the end date and finishes the activity with the entity as its
 * result. On date opens a date picker in the zone given as "extra_timezone", and a picked day sets
 * end type 5 with an end at 23:59:59 of that day before finishing the same way.
 */
package com.belrazo.binder.framework.repeat;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;

import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Picks when a repeating meet stops: never (end type 4) or at the end of a day picked on or after
 * the meet's start (end type 5). The edited "RepeatEntity" is the activity's result.
 */
public class EndRepeatFragment extends ListFragment {
    private RepeatEntity entity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entity = Parcels.unwrap(getArguments().getParcelable("RepeatEntity"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] options = {getString(R.string.Never), getString(R.string.On_date)};
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, options));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Row 1 is checked only for end type 5; any other end type shows Never as checked.
        getListView().setItemChecked(entity.getEndType() == 5 ? 1 : 0, true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            entity.setEndType(4);
            // Clearing the date means a later On date pick starts from the meet's start again.
            entity.setEndDate(null);
            finishWithEntity();
            return;
        }
        TimeZone timeZone = (TimeZone) getArguments().getSerializable("extra_timezone");
        final Calendar calendar = Calendar.getInstance(timeZone);
        long startTime = getArguments().getLong("extra_schedule_meet_start_time");
        // The picker opens on the current end date if one is set, else on the meet's start.
        calendar.setTimeInMillis(entity.getEndDate() != null ? entity.getEndDate().getTime() : startTime);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Second 59 of the last minute, so the picked day itself still counts; picking the
                // 10th gives 23:59:59 on the 10th in the argument zone.
                calendar.set(year, month, dayOfMonth, 23, 59, 59);
                entity.setEndType(5);
                entity.setEndDate(calendar.getTime());
                finishWithEntity();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Days before the meet's start cannot be picked.
        dialog.getDatePicker().setMinDate(startTime);
        dialog.show();
    }

    /**
     * The entity goes back under the same "RepeatEntity" key it came in under.
     */
    private void finishWithEntity() {
        Intent data = new Intent();
        data.putExtra("RepeatEntity", Parcels.wrap(entity));
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
