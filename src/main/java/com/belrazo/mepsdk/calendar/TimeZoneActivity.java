/*
 * Lists the time zones by region with their UTC offset at the meet's start time, and returns the
 * tapped zone to the caller. zones and labels are filled in the same loop, so a list position
 * indexes both.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.mepsdk.util.TimeZoneHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists the region time zones with their offset at the meet's start ("startTime") and returns the
 * picked one as the Serializable "data".
 */
public class TimeZoneActivity extends AppCompatActivity {
    private final List<TimeZoneEntry> zones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without "startTime", offsets are taken at the current time.
        long startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        List<String> labels = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            // Only ids shaped like Region/City are listed. Ids without a slash and the Etc/ and
            // SystemV/ families are dropped.
            if (id.indexOf('/') < 0 || id.startsWith("Etc/") || id.startsWith("SystemV/")) {
                continue;
            }
            TimeZoneEntry entry = TimeZoneHelper.createZone(id);
            // getOffset at startTime includes daylight saving in effect on that date. The value is
            // converted from milliseconds to whole minutes.
            int offsetMinutes = entry.getTimeZone().getOffset(startTime) / 60000;
            zones.add(entry);
            // Example: 330 minutes gives 330/60 = 5 and 330%60 = 30, so "(GMT+05:30)
            // Asia/Kolkata". For -210, -210/60 = -3 and abs(-210%60) = 30, giving "(GMT-03:30)".
            // %+03d always prints a sign in a field three wide.
            labels.add(String.format(Locale.US, "(GMT%+03d:%02d) %s", offsetMinutes / 60, Math.abs(offsetMinutes % 60), id));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // TimeZoneEntry is Serializable, so the whole entry travels in the result intent.
                data.putExtra("data", zones.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
