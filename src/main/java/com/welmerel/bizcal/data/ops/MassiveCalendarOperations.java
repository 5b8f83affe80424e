/*
 * Sends a set of calendar operations to CalendarQueryHandler in batches of at most 500. A larger
 * set is cut into consecutive slices, and each slice gets its own new handler.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MassiveCalendarOperations {

    private final Context mContext;

    public MassiveCalendarOperations(Context context) {
        mContext = context;
    }

    /**
     * The list is copied into an array, so later changes to the list do not affect the operations
     * that were sent.
     */
    public void startOperation(final List<CalendarOperation> operations) {
        final CalendarOperation[] operationsArray = operations.toArray(new CalendarOperation[operations.size()]);
        executeMassiveCalendarOperations(operationsArray);
    }

    public void startOperation(final CalendarOperation[] operations) {
        executeMassiveCalendarOperations(operations);
    }

    private void executeMassiveCalendarOperations(CalendarOperation[] operations) {
        int maxOperations = 500;

        if (operations.length > maxOperations) {
            // For example, 1201 operations give ceil(1201 / 500) = 3 batches of 500, 500 and 201.
            int iterations = (int) Math.ceil(((float) operations.length / (float) maxOperations));

            for (int i = 0; i < iterations; i++) {

                final List<CalendarOperation> subList = new ArrayList<>();

                for (int j = 0; j < maxOperations; j++) {
                    int tempIndex = i * maxOperations + j;
                    // The break stops the last, shorter batch at the end of the array.
                    if (tempIndex >= operations.length) {
                        break;
                    }

                    subList.add(operations[tempIndex]);
                }
                CalendarOperation[] subOperations = subList.toArray(new CalendarOperation[subList.size()]);
                // A separate handler is created for each batch.
                CalendarQueryHandler queryHandler = new CalendarQueryHandler(mContext);
                queryHandler.startOperation(subOperations);
            }
        } else {
            // 500 or fewer operations go to one handler as they are, without being copied.
            CalendarQueryHandler queryHandler = new CalendarQueryHandler(mContext);
            queryHandler.startOperation(operations);
        }
    }
}
