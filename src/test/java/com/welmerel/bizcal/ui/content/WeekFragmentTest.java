package com.welmerel.bizcal.ui.content;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeekFragmentTest {

    private static final int GREEN = 0xFF2E7D32;

    private MainActivity mActivity;
    private long mCalendarId;
    private Calendar mToday;

    @Before
    public void setUp() {
        TestHost.device();
        mCalendarId = TestHost.addCalendar("Work", GREEN);
        mToday = Calendar.getInstance();
        SharedDateTimeUtil.setToMidnight(mToday);
    }

    @Test
    public void explore() throws Exception {
        TestHost.addEvent(mCalendarId, "Meeting", at(10, 0), at(11, 0), false, null);
        MultiDayView view = open(2);
        Bitmap b = draw(view);
        System.out.println("size " + view.getWidth() + "x" + view.getHeight());
        for (String n : new String[]{"mWidthBarLeft", "mWidthPerDay", "mHeightBarTop", "mHeightAllDayArea", "mHeightPerMinute", "mTranslateY", "mJulianStartDay", "mEventListSize", "mDayNumber"}) {
            System.out.println(n + " = " + value(view, n));
        }
    }

    private long at(int hour, int minute) {
        Calendar c = (Calendar) mToday.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    private MultiDayView open(int position) {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        ListView drawer = mActivity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        TestHost.idle();
        MultiDayView view = mActivity.findViewById(R.id.day_multidayview);
        draw(view);
        TestHost.idle();
        return view;
    }

    private static Bitmap draw(MultiDayView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static float value(MultiDayView view, String name) {
        try {
            Field field = MultiDayView.class.getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(view)).floatValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
