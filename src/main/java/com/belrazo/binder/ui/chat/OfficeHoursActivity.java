/*
 * Builds one line per office hour held by the session's group manager and shows them in a single
 * TextView. The hours are read once in onCreate.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.belrazo.binder.model.vo.OfficeHourVo;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;

/**
 * The organization's office hours, one weekday a line: when live agents answer.
 */
public class OfficeHoursActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, OfficeHoursActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_hours);
        StringBuilder text = new StringBuilder();
        for (OfficeHourVo hour : SessionManager.getInstance().getGroupManager().getOfficeHours()) {
            // A closed day fills only the day into its format; an open one fills day, start and
            // end.
            text.append(hour.isClosed() ? getString(R.string.office_hours_closed_day, hour.getDay())
                    : getString(R.string.office_hours_day, hour.getDay(), hour.getStartTime(), hour.getEndTime()));
            text.append('\n');
        }
        ((TextView) findViewById(R.id.tv_office_hours)).setText(text.toString().trim());
    }
}
