/*
 * Lets the user pick a snooze time for the alerts in the "items" extra. The selection opens with
 * the latest multi-day original begin among them, or 0 when there is none. A RESULT_OK reply
 * snoozes the alerts with the chosen minutes and type.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welmerel.bizcal.data.model.BaseAlert;

import java.util.ArrayList;

public class SnoozeTimeActivity extends Activity {

    private ArrayList<BaseAlert> alerts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.alerts = getIntent().getParcelableArrayListExtra("items");

        long begin = 0;
        if (alerts != null && alerts.size() > 0) {
            for (BaseAlert alert : alerts) {
                if (alert.getAlertItem() != null && alert.getAlertItem().getMultiDayOriginalBegin() > begin) {
                    begin = alert.getAlertItem().getMultiDayOriginalBegin();
                }
            }
        }

        AlertUtils.showIndividualSnoozeTimeSelection(this, null, begin);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result skips the snooze, but the activity still finishes.
        if (resultCode == Activity.RESULT_OK) {
            int snoozeTime = data.getIntExtra("snoozeMinutes", -1);
            int snoozeType = data.getIntExtra("snoozeType", 0);
            AlertUtils.snoozeWithIndividualTime(alerts, snoozeTime, snoozeType, false, this);
        }
        finish();
    }

}
