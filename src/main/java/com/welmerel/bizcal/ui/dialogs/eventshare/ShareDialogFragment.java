/*
 * Offers a grid of apps that accept a plain-text ACTION_SEND and sends the share intent to the one
 * tapped. onCreate lists the matching activities sorted by label and attaches each one's
 * HistoryItem. The three most used apps are moved to the front. A tap records the use, then either
 * starts the intent directly or, for events with the add-file option, exports an ICS file through
 * IcsFileExportTask and attaches it before starting. The intent and the ids are kept in the saved
 * state, because only the argument constructor sets them.
 */
package com.welmerel.bizcal.ui.dialogs.eventshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.ui.settings.importexport.calendars.ExportCalendars;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ShareDialogFragment extends DialogContentFragment implements AdapterView.OnItemClickListener {

    /**
     * For these packages the MIME type is switched to application/calendar after the file is
     * attached.
     */
    private static final List<String> PACKAGES_NEED_CUSTOM_FILE_TYPE = new ArrayList<String>() {{
        add("de.telekom.mail");
    }};

    /**
     * Built in the constructor and changed in onItemClick, where the component, text, stream,
     * flags and type are set before launch.
     */
    private Intent mIntent;

    private List<HistoryItem> mHistoryItems;
    /**
     * Looks up the ResolveInfo behind each grid item for ShareDialogGridAdapter.
     */
    private HashMap<HistoryItem, ResolveInfo> mHistoryResolveMap;
    private CheckBox mShortenCheckBox;
    private CheckBox mAddFileCheckBox;

    private boolean mIsEvent;
    private String[] mEventIds;
    private String[] mCalendarIds;

    private HistoryManager mHistoryManager;


    /**
     * The trailing values must keep this order, because the constructor unpacks them by index:
     * subject, content, shortText, imagePath, calendarIds, eventIds, isEvent.
     */
    public static void showDialog(BaseActivity activity, Fragment targetFragment,
                                  String wrapperDialogTag, OnDialogFinishedListener ancestorOnDialogFinishedListener,
                                  String subject, String content, String shortText, String imagePath, String[] calendarIds,
                                  String[] eventIds, boolean isEvent) {

        DialogContentFragment.showDialog(ShareDialogFragment.class, activity, targetFragment, wrapperDialogTag,
                0, 0, null, null, null, ancestorOnDialogFinishedListener, subject,
                content, shortText, imagePath, calendarIds, eventIds, isEvent);
    }

    public ShareDialogFragment() {
        super();
    }

    public ShareDialogFragment(int titleResId, int messageResId, Fragment targetFragment,
                               OnPositiveButtonClickedListener positiveButtonClickedListener, OnNegativeButtonClickedListener negativeButtonClickedListener,
                               OnCancelledListener cancelledListener, OnDialogFinishedListener ancestorOnDialogFinishedListener, Object... args) {

        super(titleResId, messageResId, targetFragment, positiveButtonClickedListener, negativeButtonClickedListener,
                cancelledListener, ancestorOnDialogFinishedListener);

        mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.setType("text/plain");
        // Exactly seven args are needed. Otherwise the intent carries no extras, the id arrays
        // stay null and mIsEvent stays false.
        if (args != null && args.length == 7) {
            mIntent.putExtra(Intent.EXTRA_SUBJECT, (String) args[0]);
            mIntent.putExtra(Intent.EXTRA_TEXT, (String) args[1]);
            // The short text travels inside the intent, so it survives saved state with it and
            // onItemClick can swap it in.
            mIntent.putExtra("short_text", (String) args[2]);

            String imagePath = (String) args[3];
            if (imagePath != null) {
                mIntent.putExtra(Intent.EXTRA_STREAM, imagePath);
            }

            mCalendarIds = (String[]) args[4];
            mEventIds = (String[]) args[5];
            mIsEvent = (boolean) args[6];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // On recreation the no-argument constructor runs, so the intent and the ids come only
            // from this bundle.
            mIntent = savedInstanceState.getParcelable("key.extra.intent");
            mCalendarIds = savedInstanceState.getStringArray("key.extra.calendar.ids");
            mEventIds = savedInstanceState.getStringArray("key.extra.event.ids");
            mIsEvent = savedInstanceState.getBoolean("key.extra.is.event");
        }

        PackageManager packageManager = mActivity.getPackageManager();

        mHistoryManager = new HistoryManager(mActivity);

        List<ResolveInfo> infos = new ArrayList<>();
        if (packageManager != null) {
            // Only activities matching the text/plain ACTION_SEND are listed, sorted by display
            // label.
            infos = packageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Collections.sort(infos, new ResolveInfo.DisplayNameComparator(packageManager));
        }

        mHistoryItems = new ArrayList<>(infos.size());
        mHistoryResolveMap = new HashMap<>(infos.size());

        String lastPackage = null;
        String lastName = null;

        List<HistoryItem> topItems = new ArrayList<>();

        for (ResolveInfo info : infos) {
            String currentPackage = info.activityInfo.applicationInfo.packageName;
            String currentName = info.loadLabel(packageManager).toString();

            // Skips an entry only when both package and label equal the previous one. Since the
            // sort is by label, such duplicates sit next to each other.
            if (currentPackage.equals(lastPackage) && currentName.equals(lastName)) {
                continue;
            } else {
                lastPackage = currentPackage;
                lastName = currentName;
            }

            ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
            // History is looked up by type 0 and the flattened component name. An app with no
            // history gets a new item with count 0.
            HistoryItem item = mHistoryManager.getItem(0, componentName.flattenToString());

            if (item == null) {
                item = new HistoryItem(0, componentName.flattenToString());
            }



            mHistoryItems.add(item);
            mHistoryResolveMap.put(item, info);

            // Keeps topItems in descending count order, capped at three, where ties keep the
            // earlier, alphabetical item first. Example: counts 5, 2, 7 give [5], [5,2], [7,5,2].
            // A later 4 gives [7,5,4,2], which is trimmed to [7,5,4].
            if (item.getCount() > 0) {
                boolean found = false;
                for (int i = 0; i < topItems.size(); i++) {
                    if (item.getCount() > topItems.get(i).getCount()) {
                        topItems.add(i, item);
                        found = true;
                        break;
                    }
                }
                if (!found && topItems.size() < 3) {
                    topItems.add(item);
                }
                while (topItems.size() > 3) {
                    topItems.remove(topItems.size() - 1);
                }
            }
        }

        // Moves the top items to the front in rank order. The rest keep their label order.
        int index = 0;
        for (HistoryItem item : topItems) {
            mHistoryItems.remove(item);
            mHistoryItems.add(index, item);
            index += 1;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("key.extra.intent", mIntent);
        outState.putStringArray("key.extra.event.ids", mEventIds);
        outState.putStringArray("key.extra.calendar.ids", mCalendarIds);
        outState.putBoolean("key.extra.is.event", mIsEvent);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected String getTitle() {
        return mActivity.getString(R.string.share_event);
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {

        View rootView = inflateThemedView(mActivity, R.layout.dialog_share);

        ShareDialogGridAdapter adapter = new ShareDialogGridAdapter(mActivity, mHistoryItems, mHistoryResolveMap);

        GridView gridView = rootView.findViewById(R.id.share_grid);
        // The same list and map go to the adapter, so a grid position indexes mHistoryItems
        // directly in onItemClick.
        gridView.setNumColumns(3);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(adapter);

        mShortenCheckBox = rootView.findViewById(R.id.share_shorten);
        // The checkbox starts from the stored setting and writes every change back.
        mShortenCheckBox.setChecked(SettingsHelper.Detail.getShareDialogShorten(mActivity));
        mShortenCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsHelper.Detail.setShareDialogShorten(mActivity, isChecked));

        mAddFileCheckBox = rootView.findViewById(R.id.add_file);

        // The add-file option is shown and restored only for events.
        if (mIsEvent) {
            mAddFileCheckBox.setVisibility(View.VISIBLE);
            mAddFileCheckBox.setChecked(SettingsHelper.Detail.getShareDialogAddFile(mActivity));
            mAddFileCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> SettingsHelper.Detail.setShareDialogAddFile(mActivity, isChecked));
        } else {
            mAddFileCheckBox.setVisibility(View.GONE);

        }
        return rootView;
    }

    @Override
    protected int getActionIconDrawable() {
        return 0;
    }

    @Override
    protected String getActionIconToolTip() {
        return null;
    }

    @Override
    protected void handleListenersOrientationChange(String tag) {
        // After recreation the finished listener is set again for the events-share tag. When the
        // share is not cancelled, it ends MainActivity's action mode.
        if (mActivity instanceof MainActivity && "TAG:dialog.fragment.share.events".equals(tag)) {
            setDialogFinishedListener((extras, wasCancelled) -> {
                if (!wasCancelled) {
                    if (mActivity instanceof MainActivity) {
                        ((MainActivity) mActivity).finishActionMode();
                    }
                }
            });
        }
    }

    @Override
    public void onActionIconClicked() {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HistoryItem item = mHistoryItems.get(position);
        ComponentName componentName = ComponentName.unflattenFromString(item.getContent());

        mIntent.setComponent(componentName);
        // The full text is replaced with the short text stored at construction.
        if (mShortenCheckBox.isChecked()) {
            mIntent.putExtra(Intent.EXTRA_TEXT, mIntent.getStringExtra("short_text"));
        }
        // The use count and timestamp are saved before launch, so this app ranks higher the next
        // time the dialog opens.
        item.setCount(item.getCount() + 1);
        item.setTimestamp(System.currentTimeMillis());
        mHistoryManager.addOrEditItem(item);

        if (mEventIds != null) {
            // Only non-null ids are counted. The count picks the plural form of the file title.
            int count = 0;
            ExportCalendars exporter = new ExportCalendars(mActivity, mCalendarIds);
            for (String eId : mEventIds) {
                if (eId != null) {
                    count++;
                }
            }
            // A file is attached only when at least one id is present, the tapped app passes
            // canHandleIcsFiles and the add-file box is checked. Otherwise the text is shared on
            // its own.
            if (count > 0 && componentName != null && canHandleIcsFiles(componentName) && mAddFileCheckBox.isChecked()) {
                String title = getResources().getQuantityString(R.plurals.export_events_as_ics_file_title, count, count);
                String[] calendarTitle = {title};

                // For this single package the text extra is dropped, so only the file is sent.
                if (mAddFileCheckBox.isChecked() && mIntent.getComponent() != null
                        && mIntent.getComponent().getPackageName().equals("com.whatsapp")) {

                    mIntent.removeExtra(Intent.EXTRA_TEXT);
                }

                // The file stream must be set up before the task runs, because the callback reads
                // exporter.getFile().
                exporter.initFileStream(true, calendarTitle, true);

                // The callback runs after the export. It turns the file into a content URI with
                // FileProvider, grants read access, fixes the type if needed and then launches the
                // share.
                new IcsFileExportTask(mEventIds, exporter, () -> {
                    // Start sharing
                    Uri convertedFile = FileProvider.getUriForFile(mActivity, "com.welmerel.calendar.fileprovider2", exporter.getFile());
                    mIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mIntent.putExtra(Intent.EXTRA_STREAM, convertedFile);
                    setWorkaroundFileType(mActivity, mIntent);
                    mActivity.startActivity(mIntent);
                    finishDialogAndPopFragment(false);
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, !mShortenCheckBox.isChecked());
            } else {
                startActivity(mIntent);
                finishDialogAndPopFragment(false);
            }
        } else {
            startActivity(mIntent);
            finishDialogAndPopFragment(false);
        }
    }

    /**
     * Queries which activities now resolve the intent and switches the type on the first listed
     * package found.
     */
    private void setWorkaroundFileType(Context context, Intent intent) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities != null) {
            for (ResolveInfo resolveInfo : activities) {
                String activityPackage = resolveInfo.activityInfo.packageName;
                if (PACKAGES_NEED_CUSTOM_FILE_TYPE.contains(activityPackage)) {
                    mIntent.setType("application/calendar");
                    return;
                }
            }
        }
    }

    private boolean canHandleIcsFiles(ComponentName componentName) {
        // OneNote, Sony conversations, MMS and Google Talk do not get the ICS file
        boolean blocked = componentName.getPackageName().contains("onenote") |
                componentName.getPackageName().contains("com.sonyericsson.conversations") |
                componentName.getPackageName().contains("com.android.mms");

        // Any listed package-name fragment, including the talk package checked here, returns
        // false. Example: a package containing "com.android.mms" gets no ICS file.
        return !(blocked | componentName.getPackageName().contains("com.google.android.talk"));
    }
}
