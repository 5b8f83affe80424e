package com.welmerel.bizcal.scratch;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.AgendaAdapter;
import com.welmerel.bizcal.ui.content.ContactsEmailAdapter;
import com.welmerel.bizcal.ui.content.WeekFragment;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.calendar.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** Throwaway review walk: clicks everything, records crashes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
public class ReviewWalkTest {

    private static final StringBuilder REPORT = new StringBuilder();
    private static final long HOUR = 3600000L;

    private long mCal;
    private Calendar mToday;
    private long mDown;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private String mTestName = "";

    @Before
    public void setUp() {
        TestHost.device();
        TestHost.installedDaysAgo(0);
        TestHost.forgetFileProviderRoots();
        EventLoader2.reinitialize(TestHost.app());
        mCal = TestHost.addCalendar("Work", 0xFF2E7D32);
        mToday = Calendar.getInstance();
        SharedDateTimeUtil.setToMidnight(mToday);
        TestHost.addEvent(mCal, "Alpha", at(10), at(11), false, null);
        TestHost.addEvent(mCal, "Beta", at(13), at(14), false, null);
        TestHost.addEvent(mCal, "Daily", at(16), at(17), false, "FREQ=DAILY;COUNT=5");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> record("uncaught in " + t.getName(), e));
    }

    @AfterClass
    public static void writeReport() throws Exception {
        try (FileWriter w = new FileWriter("/tmp/hc/review/report.txt")) {
            w.write(REPORT.toString());
        }
    }

    private static synchronized void record(String what, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String[] lines = sw.toString().split("\n");
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (String l : lines) {
            if (n < 25 || l.startsWith("Caused by")) {
                b.append(l).append('\n');
            }
            n++;
        }
        REPORT.append("### CRASH ").append(what).append('\n').append(b).append('\n');
    }

    private static synchronized void note(String s) {
        REPORT.append("--- ").append(s).append('\n');
    }

    private void step(String name, Runnable r) {
        try {
            r.run();
            note(mTestName + " ok: " + name);
        } catch (Throwable e) {
            record(mTestName + ": " + name, e);
        }
    }

    private long at(int hour) {
        return mToday.getTimeInMillis() + hour * HOUR;
    }

    private void start(Intent intent) {
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        TestHost.idle();
        draw();
    }

    private void draw() {
        View v = mActivity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
    }

    private void drawer(int position) {
        ListView rows = mActivity.findViewById(R.id.drawer_list);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        TestHost.idle();
        draw();
        TestHost.idle();
        draw();
    }

    private void closeDialogs() {
        TestHost.idle();
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
        }
        PopupWindow popup = Shadows.shadowOf(TestHost.app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        TestHost.idle();
    }

    private String dialogs() {
        StringBuilder b = new StringBuilder();
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                b.append(f.getClass().getSimpleName());
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    b.append('/').append(c.getTag());
                }
                b.append(' ');
            }
        }
        Intent next = Shadows.shadowOf(mActivity).peekNextStartedActivity();
        if (next != null) {
            b.append("started:").append(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction());
            Shadows.shadowOf(mActivity).getNextStartedActivity();
        }
        return b.toString();
    }

    private void clickMenu(String where, boolean mainToo) {
        Menu menu = ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem it = menu.getItem(i);
            if (it.hasSubMenu()) {
                for (int j = 0; j < it.getSubMenu().size(); j++) {
                    items.add(it.getSubMenu().getItem(j));
                }
            }
            items.add(it);
        }
        for (MenuItem it : items) {
            int id = it.getItemId();
            if (!mainToo && (id == R.id.main_search)) {
                continue;
            }
            String name = where + " menu " + (id > 0 ? nameOf(id) : String.valueOf(id)) + (it.isVisible() ? "" : " (hidden)");
            if (!it.isVisible()) {
                note(name + " skipped");
                continue;
            }
            step(name, () -> {
                mActivity.onMenuItemSelected(Window_FEATURE_OPTIONS_PANEL, it);
                TestHost.idle();
                draw();
                note(name + " -> " + dialogs());
                closeDialogs();
            });
        }
    }

    private static final int Window_FEATURE_OPTIONS_PANEL = 0;

    private String nameOf(int id) {
        try {
            return mActivity.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    private void recreate(String where) {
        step(where + " recreate", () -> {
            mController.recreate();
            mActivity = mController.get();
            TestHost.idle();
            draw();
            note(where + " after recreate content=" + content().getClass().getSimpleName() + " title=" + mActivity.getSupportActionBar().getTitle());
        });
    }

    private Fragment content() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    // ---------------------------------------------------------------------------------------------

    private View dialogView(String tag) {
        TestHost.idle();
        for (String wrapperTag : new String[]{com.welmerel.bizcal.ui.dialogs.base.WrapperDialogFragment.TAG,
                com.welmerel.bizcal.ui.dialogs.base.TopDialogContentFragment.TAG_WRAPPER}) {
            Fragment wrapper = mActivity.getSupportFragmentManager().findFragmentByTag(wrapperTag);
            Fragment c = wrapper != null && wrapper.isAdded() ? wrapper.getChildFragmentManager().findFragmentByTag(tag) : null;
            if (c != null && c.isAdded()) {
                return c.requireView();
            }
        }
        throw new AssertionError("no dialog " + tag + " have " + dialogs());
    }

    private void positive(String tag) {
        dialogView(tag).findViewById(R.id.dialog_android_positive_button).performClick();
        TestHost.idle();
    }

    private void tapMonthDay(MonthView month, long time) {
        TestHost.idle();
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
        int cell = (int) Math.round((time - month.getStartDay()) / 86400000d - 0.5);
        touch(month, MotionEvent.ACTION_DOWN, (cell % 7 + 0.5f) * month.getWidth() / 7f, (cell / 7 + 0.5f) * month.getHeight() / 6f);
        idle(50);
        touch(month, MotionEvent.ACTION_UP, (cell % 7 + 0.5f) * month.getWidth() / 7f, (cell / 7 + 0.5f) * month.getHeight() / 6f);
        idle(500);
    }

    private void openAgenda() {
        start(new Intent(Intent.ACTION_MAIN));
        drawer(4);
        ((StickyListHeadersListView) mActivity.findViewById(R.id.agenda_list)).setSelection(0);
        TestHost.idle();
    }

    private void agendaAction(String title, int id) {
        finishActionMode();
        select(title);
        actionMode().getMenu().performIdentifierAction(id, 0);
        TestHost.idle();
    }

    @Test
    public void h_agendaPositivesOnRepeating() {
        mTestName = "agenda+";
        SettingsHelper.ProStatus.setSimpleCalendarProStatus(TestHost.app(), true);
        TestHost.addCalendar("Other", 0xFF1565C0);
        openAgenda();
        for (String title : new String[]{"Daily", "Alpha"}) {
            step(title + " move_to", () -> {
                agendaAction(title, R.id.agenda_move_to);
                View d = dialogView("TAG:move.to.dialog.fragment.move.events.to");
                tapMonthDay(d.findViewById(R.id.dialog_datepicker), at(24 * 3 + 12));
                positive("TAG:move.to.dialog.fragment.move.events.to");
                note(title + " move_to done -> " + dialogs());
                closeDialogs();
            });
            step(title + " move_by", () -> {
                agendaAction(title, R.id.agenda_move_by);
                View d = dialogView("TAG:move.by.dialog.fragment.events");
                d.findViewById(R.id.entered_hours_container).performClick();
                d.findViewWithTag(2).performClick();
                positive("TAG:move.by.dialog.fragment.events");
                note(title + " move_by done -> " + dialogs());
                closeDialogs();
            });
            step(title + " copy", () -> {
                agendaAction(title, R.id.agenda_copy);
                View d = dialogView("TAG:move.to.dialog.fragment.copy.events");
                tapMonthDay(d.findViewById(R.id.dialog_datepicker), at(24 * 5 + 12));
                positive("TAG:move.to.dialog.fragment.copy.events");
                note(title + " copy done -> " + dialogs());
                closeDialogs();
            });
            step(title + " copy_multi", () -> {
                agendaAction(title, R.id.agenda_copy_multi);
                View d = dialogView("TAG:move.to.dialog.fragment.copy.events.to.multiple.days");
                tapMonthDay(d.findViewById(R.id.dialog_datepicker), at(24 * 6 + 12));
                tapMonthDay(d.findViewById(R.id.dialog_datepicker), at(24 * 7 + 12));
                positive("TAG:move.to.dialog.fragment.copy.events.to.multiple.days");
                note(title + " copy_multi done -> " + dialogs());
                closeDialogs();
            });
            step(title + " color", () -> {
                agendaAction(title, R.id.agenda_change_color);
                View d = dialogView("TAG:color.picker.dialog.fragment.main.event.color");
                ((ViewGroup) d.findViewById(R.id.dialog_colors_grid_one)).getChildAt(2).performClick();
                positive("TAG:color.picker.dialog.fragment.main.event.color");
                note(title + " color done -> " + dialogs());
                closeDialogs();
            });
            step(title + " mark range", () -> {
                agendaAction(title, R.id.agenda_mark_date_range);
                positive("TAG:date.picker.dialog.fragment.main.mark.date.range");
                note(title + " mark done -> " + dialogs() + " am=" + (actionMode() != null));
                closeDialogs();
            });
            step(title + " transfer", () -> {
                agendaAction(title, R.id.agenda_transfer_to_calendar);
                View d = dialogView("TAG:transfer.collection.dialog.fragment");
                ((android.widget.Spinner) d.findViewById(R.id.dialog_content_fragment_title_spinner)).setSelection(1);
                ArrayList<View> rows = new ArrayList<>();
                d.findViewsWithText(rows, "Other", View.FIND_VIEWS_WITH_TEXT);
                ((View) rows.get(0).getParent()).performClick();
                TestHost.idle();
                note(title + " transfer done -> " + dialogs());
                closeDialogs();
            });
            step(title + " cancel", () -> {
                agendaAction(title, R.id.agenda_cancel_event);
                positive("TAG:message.dialog.fragment.popup.cancel.event.hint");
                note(title + " cancel done -> " + dialogs());
                closeDialogs();
            });
            step(title + " delete", () -> {
                agendaAction(title, R.id.agenda_delete);
                if ("Daily".equals(title)) {
                    ListView choices = dialogView("TAG:listpicker.dialog.fragment.delete.events").findViewById(R.id.dialog_list);
                    choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
                } else {
                    positive("TAG:message.dialog.fragment.delete.items");
                }
                TestHost.idle();
                note(title + " delete done -> " + dialogs());
                closeDialogs();
            });
        }
        step("agenda edit repeating choose", () -> {
            TestHost.addEvent(mCal, "Weekly", at(8), at(9), false, "FREQ=WEEKLY;COUNT=4");
            mActivity.finish();
            openAgenda();
            agendaAction("Weekly", R.id.agenda_edit);
            ListView choices = dialogView("TAG:listpicker.dialog.fragment.main.edit.recurring").findViewById(R.id.dialog_list);
            for (int i = 0; i < choices.getAdapter().getCount(); i++) {
                note("edit recurring choice " + i + " " + choices.getAdapter().getItem(i));
            }
            choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
            TestHost.idle();
            ShadowActivity.IntentForResult r = Shadows.shadowOf(mActivity).getNextStartedActivityForResult();
            note("edit recurring -> " + (r == null ? "none" : r.intent.getExtras()));
            if (r != null) {
                EditActivity e = Robolectric.buildActivity(EditActivity.class, r.intent).setup().get();
                ShadowLooper.idleMainLooper();
                ((EditText) e.findViewById(R.id.editevent_event_title)).setText("Weekly changed");
                e.mToolbar.findViewById(R.id.actionbar_done).performClick();
                TestHost.idle();
                note("edit recurring saved finishing=" + e.isFinishing());
                e.findViewById(R.id.actionbar_delete);
            }
        });
    }

    @Test
    public void i_rotateWithDialogsAndActionModes() {
        mTestName = "rotate+";
        SettingsHelper.ProStatus.setSimpleCalendarProStatus(TestHost.app(), true);
        start(new Intent(Intent.ACTION_MAIN));
        step("month go-to open, recreate, ok", () -> {
            mActivity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.main_go_to));
            TestHost.idle();
            mController.recreate();
            mActivity = mController.get();
            TestHost.idle();
            draw();
            note("after recreate dialogs=" + dialogs());
            positive("TAG:dialog.fragment.main.activity.go.to");
            note("go-to after recreate ok -> " + dialogs());
            closeDialogs();
        });
        step("agenda move_to open, recreate, ok", () -> {
            drawer(4);
            ((StickyListHeadersListView) mActivity.findViewById(R.id.agenda_list)).setSelection(0);
            TestHost.idle();
            agendaAction("Alpha", R.id.agenda_move_to);
            mController.recreate();
            mActivity = mController.get();
            TestHost.idle();
            draw();
            note("after recreate am=" + (actionMode() != null) + " dialogs=" + dialogs());
            View d = dialogView("TAG:move.to.dialog.fragment.move.events.to");
            tapMonthDay(d.findViewById(R.id.dialog_datepicker), at(24 * 3 + 12));
            positive("TAG:move.to.dialog.fragment.move.events.to");
            note("move_to after recreate -> " + dialogs());
            closeDialogs();
        });
        step("agenda selection, recreate", () -> {
            finishActionMode();
            ((StickyListHeadersListView) mActivity.findViewById(R.id.agenda_list)).setSelection(0);
            TestHost.idle();
            select("Beta");
            mController.recreate();
            mActivity = mController.get();
            TestHost.idle();
            draw();
            note("agenda am after recreate=" + (actionMode() != null));
            if (actionMode() != null) {
                actionMode().getMenu().performIdentifierAction(R.id.agenda_share, 0);
                TestHost.idle();
                note("share after recreate -> " + dialogs());
                closeDialogs();
            }
        });
        step("week multi selection, recreate", () -> {
            finishActionMode();
            drawer(2);
            MultiDayView view = mActivity.findViewById(R.id.day_multidayview);
            drawView(view);
            int day = SharedDateTimeUtil.getJulianDay(mToday) - (int) value(view, "mJulianStartDay");
            ((WeekFragment) content()).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.week_multi_selection));
            TestHost.idle();
            tapAt(view, x(view, day), y(view, 13 * 60 + 30));
            mController.recreate();
            mActivity = mController.get();
            TestHost.idle();
            draw();
            MultiDayView view2 = mActivity.findViewById(R.id.day_multidayview);
            drawView(view2);
            TestHost.idle();
            note("week am after recreate=" + (actionMode() != null));
            if (actionMode() != null) {
                actionMode().getMenu().performIdentifierAction(R.id.week_multi_selection_share, 0);
                TestHost.idle();
                note("week share after recreate -> " + dialogs());
                closeDialogs();
            }
        });
        step("week drag mode, recreate", () -> {
            finishActionMode();
            MultiDayView view = mActivity.findViewById(R.id.day_multidayview);
            drawView(view);
            int day = SharedDateTimeUtil.getJulianDay(mToday) - (int) value(view, "mJulianStartDay");
            float x = x(view, day);
            touch(view, MotionEvent.ACTION_DOWN, x, y(view, 13 * 60 + 30));
            idle(700);
            touch(view, MotionEvent.ACTION_UP, x, y(view, 13 * 60 + 30));
            idle(300);
            mController.recreate();
            mActivity = mController.get();
            TestHost.idle();
            draw();
            note("drag am after recreate=" + (actionMode() != null));
            finishActionMode();
        });
        step("day go-to date positive", () -> {
            drawer(3);
            mActivity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.main_go_to));
            TestHost.idle();
            positive("TAG:date.picker.dialog.fragment.main.go.to");
            note("day go-to ok -> " + dialogs());
        });
        step("search with text, recreate", () -> {
            mActivity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.main_search));
            TestHost.idle();
            Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof EditText) {
                    ((EditText) toolbar.getChildAt(i)).setText("Be");
                }
            }
            TestHost.idle();
            mController.recreate();
            mActivity = mController.get();
            TestHost.idle();
            draw();
            note("search after recreate content=" + content().getClass().getSimpleName());
        });
    }

    @Test
    public void j_popupMenuAndYear() {
        mTestName = "popup";
        SettingsHelper.ProStatus.setSimpleCalendarProStatus(TestHost.app(), true);
        org.robolectric.shadows.ShadowBuild.setDevice("cheets_x86");
        start(new Intent(Intent.ACTION_MAIN));
        drawer(2);
        MultiDayView view = mActivity.findViewById(R.id.day_multidayview);
        drawView(view);
        TestHost.idle();
        drawView(view);
        int day = SharedDateTimeUtil.getJulianDay(mToday) - (int) value(view, "mJulianStartDay");
        String[] pids = {"popup_menu_edit", "popup_menu_copy", "popup_menu_multi_copy",
                "popup_menu_move_to", "popup_menu_change_color", "popup_menu_change_calendar", "popup_menu_delete"};
        for (String idName : pids) {
            int id = mActivity.getResources().getIdentifier(idName, "id", mActivity.getPackageName());
            for (int minute : new int[]{13 * 60 + 30, 16 * 60 + 30}) {
                step("popup " + idName + " at " + minute, () -> {
                    rightClick(view, x(view, day), y(view, minute));
                    PopupMenu pm = (PopupMenu) field(view, "mPopupMenu");
                    if (pm == null) {
                        note("no popup menu");
                        return;
                    }
                    pm.getMenu().performIdentifierAction(id, 0);
                    TestHost.idle();
                    note("popup " + idName + " at " + minute + " -> " + dialogs());
                    ShadowActivity.IntentForResult r = Shadows.shadowOf(mActivity).getNextStartedActivityForResult();
                    if (r != null) {
                        note("  started " + r.intent.getComponent().getShortClassName());
                    }
                    pm.dismiss();
                    closeDialogs();
                });
            }
        }
        step("year tap month", () -> {
            drawer(0);
            androidx.recyclerview.widget.RecyclerView rv = findFirst(mActivity.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
            note("year recycler " + (rv == null ? "none" : rv.getChildCount() + " children"));
            if (rv != null && rv.getChildCount() > 0) {
                View child = rv.getChildAt(0);
                float cx = child.getWidth() / 2f;
                float cy = child.getHeight() / 2f;
                touch(child, MotionEvent.ACTION_DOWN, cx, cy);
                idle(50);
                touch(child, MotionEvent.ACTION_UP, cx, cy);
                idle(500);
                child.performClick();
                TestHost.idle();
                draw();
                note("year tap -> content=" + content().getClass().getSimpleName() + " " + dialogs());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findFirst(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = findFirst(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
    // ---------------------------------------------------------------------------------------------

    private BaseItem firstItem(String title) {
        java.util.ArrayList<BaseItem>[] lists = com.welmerel.bizcal.data.ops.ItemLoaderHelper.load(mActivity,
                SharedDateTimeUtil.getJulianDay(mToday), SharedDateTimeUtil.getJulianDay(mToday) + 2, null);
        for (BaseItem i : lists[1]) {
            if (title.equals(i.getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no " + title);
    }

    private void select(String title) {
        ShadowLooper.idleMainLooper();
        StickyListHeadersListView list = mActivity.findViewById(R.id.agenda_list);
        for (int i = 0; i < list.getListChildCount(); i++) {
            View row = ((WrapperView) list.getListChildAt(i)).getItem();
            android.widget.TextView name = row.findViewById(R.id.agenda_item_name);
            if (name != null && title.contentEquals(name.getText())) {
                row.findViewById(R.id.agenda_item_timebox).performClick();
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void actionModeItems(String where) {
        ActionMode mode = actionMode();
        if (mode == null) {
            note(where + " no action mode");
            return;
        }
        Menu m = mode.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            String name = where + " am " + nameOf(it.getItemId());
            if (!it.isVisible()) {
                note(name + " hidden");
                continue;
            }
            step(name, () -> {
                m.performIdentifierAction(it.getItemId(), 0);
                TestHost.idle();
                note(name + " -> " + dialogs());
                closeDialogs();
            });
        }
    }

    private ActionMode actionMode() {
        return (ActionMode) fieldOf(MainActivity.class, mActivity, "mActionMode");
    }

    private void finishActionMode() {
        if (actionMode() != null) {
            actionMode().finish();
            TestHost.idle();
        }
    }

    private static Object field(Object o, String name) {
        return fieldOf(o.getClass(), o, name);
    }

    private static Object fieldOf(Class<?> c, Object o, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static float value(MultiDayView view, String name) {
        return ((Number) fieldOf(MultiDayView.class, view, name)).floatValue();
    }

    private static float x(MultiDayView view, int dayIndex) {
        return value(view, "mWidthBarLeft") + value(view, "mWidthPerDay") * (dayIndex + 0.5f);
    }

    private static float y(MultiDayView view, int minuteOfDay) {
        return value(view, "mHeightBarTop") + value(view, "mHeightAllDayArea")
                + minuteOfDay * value(view, "mHeightPerMinute") - value(view, "mTranslateY");
    }

    private static void drawView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    private void tapAt(View view, float x, float y) {
        idle(500);
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(500);
    }

    private void rightClick(View view, float x, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = y;
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_BUTTON_PRESS, 1, props, coords, 0,
                MotionEvent.BUTTON_SECONDARY, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        view.dispatchGenericMotionEvent(e);
        TestHost.idle();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDown = now;
        }
        MotionEvent event = MotionEvent.obtain(mDown, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
