/*
 * Loads calendar items for a day range on one background thread and hands them to a single
 * listener on the main thread. Callers queue range requests through loadEvents; the loader thread
 * keeps only the newest queued request and either extends the cached EventList around its current
 * range or rebuilds it, fetching 73-day chunks through ItemLoaderHelper. Content observers on the
 * calendar provider and CustomListenerProvider URIs call reloadEvents, which queues a
 * ReloadLoadRequest or marks the next request for a full load. mResult is touched only by the
 * loader thread, while mListener and mNextShouldReload are volatile because other threads read and
 * write them.
 */
package com.welmerel.bizcal.data.ops;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.provider.CustomListenerProvider;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The singleton keeps the Context it was built with in a static field, so the lint warning about a
 * static Context is suppressed.
 */
@SuppressLint("StaticFieldLeak")
public class EventLoader2 {
    private static EventLoader2 sEventLoader;
    /**
     * Shared by every instance; CalendarProviderObserver compares it with the current time to
     * choose between an immediate and a delayed reload, and ReloadHandler stamps it whenever a
     * reload actually fires.
     */
    private static long lastTimeReloadFired;
    private final Context mContext;
    /**
     * Bounded to 20 pending requests, so put in loadEvents and reloadEvents blocks the caller
     * while the loader thread falls behind.
     */
    private LinkedBlockingQueue<LoadRequest> mQueue = new LinkedBlockingQueue<>(20);
    private LoaderThread mThread;
    /**
     * Cached result of the last full load; fullLoad replaces it and partialLoad grows it in place.
     */
    private EventList mResult;
    private volatile LoadCompleteListener mListener;
    /**
     * Set when a reload arrives while the listener is not a BaseContentFragment; the next
     * loadEvents call consumes it and turns that request into a full load.
     */
    private volatile boolean mNextShouldReload;
    /**
     * Reload messages use what value 0, which lets CalendarProviderObserver cancel a pending one
     * before sending another.
     */
    private final ReloadHandler mHandler = new ReloadHandler(this);
    private final Handler mPublishHandler = new Handler(Looper.getMainLooper());
    private HandlerThread mCalendarObserverThread;
    private HandlerThread mLocalObserverThread;

    public interface LoadCompleteListener {
        void onLoadComplete(List<BaseItem> list, HashMap<Integer, Integer> colorizedDays, boolean partial, String query, int minDayLoaded, int maxDayLoaded);
    }

    /**
     * Lazily creates the shared instance with double-checked locking; later calls ignore the
     * context they pass.
     */
    public static EventLoader2 getInstance(Context context) {
        if (sEventLoader == null) {
            synchronized (EventLoader2.class) {
                if (sEventLoader == null) {
                    sEventLoader = new EventLoader2(context);
                }
            }
        }
        return sEventLoader;
    }

    /**
     * Each call builds a new instance that starts its own loader and observer threads and
     * registers its own observers; the previous instance is only dropped from the static field.
     */
    public static EventLoader2 reinitialize(Context context) {
        synchronized (EventLoader2.class) {
            sEventLoader = new EventLoader2(context);
            return sEventLoader;
        }
    }

    /**
     * Starts the loader thread and two observer threads, then registers observers only if calendar
     * permission is granted at this moment, so without permission no change notifications reach
     * this instance.
     */
    private EventLoader2(Context context) {
        mContext = context;

        if (mQueue == null) {
            mQueue = new LinkedBlockingQueue<>(20);
        }

        if (mThread == null) {
            mThread = new LoaderThread();
            mThread.start();
        }

        if (mCalendarObserverThread == null) {
            mCalendarObserverThread = new HandlerThread("CalendarObserverThread");
            mCalendarObserverThread.start();
        }

        if (mLocalObserverThread == null) {
            mLocalObserverThread = new HandlerThread("LocalObserverThread");
            mLocalObserverThread.start();
        }

        ContentResolver resolver = context.getContentResolver();
        // Notifications are handled on the dedicated observer thread when it is running, otherwise
        // on the calling thread's looper.
        Handler handler = mCalendarObserverThread.isAlive() ? new Handler(mCalendarObserverThread.getLooper()) : new Handler(Looper.myLooper());
        CalendarProviderObserver calendarChangedObserver = new CalendarProviderObserver(handler);
        if (PermissionGroupHelper.hasCalendarPermission(context)) {
            // The second argument makes notifications for descendant URIs (single events or
            // calendars) fire as well.
            resolver.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, calendarChangedObserver);
            resolver.registerContentObserver(CalendarContract.Calendars.CONTENT_URI, true, calendarChangedObserver);
        }

        Handler localHandler = mLocalObserverThread.isAlive() ? new Handler(mLocalObserverThread.getLooper()) : new Handler(Looper.myLooper());
        LocalChangeObserver localObserver = new LocalChangeObserver(localHandler);
        if (PermissionGroupHelper.hasCalendarPermission(context)) {
            resolver.registerContentObserver(CustomListenerProvider.CALENDAR_URI, true, localObserver);
            resolver.registerContentObserver(CustomListenerProvider.EVENT_URI, true, localObserver);
        }
    }

    /**
     * Replaces rather than adds: only one listener receives results at a time.
     */
    public void addLoadCompleteListener(LoadCompleteListener listener) {
        LogUtil.log("BC2_EventLoader2", "new listener " + listener);
        mListener = listener;
    }

    /**
     * Clears the listener only if it is the one registered, so an older listener removing itself
     * does not drop a newer one.
     */
    public void removeLoadCompleteListener(LoadCompleteListener listener) {
        if (mListener == listener) {
            LogUtil.log("BC2_EventLoader2", "remove listener " + listener);
            mListener = null;
        }
    }

    /**
     * The center range is loaded and published first; the rest of minDay..maxDay follows in
     * chunks. fullReloadIfTooBig lets partialLoad fall back to a full load when the new range is
     * far smaller than the cached one.
     */
    public void loadEvents(int minDay, int maxDay, int minCenterDay, int maxCenterDay, String query, boolean fullReloadIfTooBig) {
        LoadRequest request = new LoadRequest();
        request.minDay = minDay;
        request.maxDay = maxDay;
        request.minCenterDay = minCenterDay;
        request.maxCenterDay = maxCenterDay;
        request.query = query;
        request.reloadIfTooBig = fullReloadIfTooBig;

        // Consumes a reload deferred by reloadEvents so the next load ignores the cache.
        if (mNextShouldReload) {
            request.hasToReload = true;
            mNextShouldReload = false;
        }

        try {
            LogUtil.log("BC2_EventLoader2", "from " + minDay + " to " + maxDay + ", with center " + minCenterDay + " to " + maxCenterDay + ", query: " + query);
            mQueue.put(request);
            LogUtil.log("BC2_EventLoader2", "finished put");
        } catch (InterruptedException exception) {
            LogUtil.logException(exception);
        }
    }

    /**
     * Queues an immediate reload only when the current listener is a BaseContentFragment;
     * otherwise it just flags the next loadEvents request as a full reload.
     */
    public void reloadEvents() {
        LoadCompleteListener listener = mListener;
        if (listener != null && listener instanceof BaseContentFragment) {
            try {
                LogUtil.log("BC2_EventLoader2", "reload");
                mQueue.put(new ReloadLoadRequest());
                LogUtil.log("BC2_EventLoader2", "finished");
            } catch (InterruptedException exception) {
                LogUtil.logException(exception);
            }
        } else {
            LogUtil.log("BC2_EventLoader2", "wait for next request");
            mNextShouldReload = true;
        }
    }

    /**
     * Removes duplicates that are adjacent in the list: each Event is compared only with the last
     * item kept, and the better of the pair stays at that position. Non-Event items and the first
     * item are always kept, and an empty list returns an empty result.
     */
    public static ArrayList<BaseItem> filterOutDuplicates(List<BaseItem> list) {
        ArrayList<BaseItem> res = new ArrayList<>();
        BaseItem lastItem = null;

        for (BaseItem item : list) {
            if (item instanceof Event && lastItem != null && ((Event) item).isDuplicateFrom(lastItem)) {
                // The incoming item wins on higher access level, then on being primary when levels
                // tie, then on having a favorite rank (not -1) that is lower than the kept item's
                // or when the kept one has none. Example: kept favorite -1, incoming 2 replaces
                // it; kept 1, incoming 2 keeps the old item.
                if (item.getCollectionAccessLevel() > lastItem.getCollectionAccessLevel()
                        || (item.getCollectionAccessLevel() == lastItem.getCollectionAccessLevel() && item.isCollectionIsPrimary() && !lastItem.isCollectionIsPrimary())
                        || (item.getCollectionAccessLevel() == lastItem.getCollectionAccessLevel() && item.isCollectionIsPrimary() == lastItem.isCollectionIsPrimary()
                                && item.getCollectionFavorite() != -1 && (lastItem.getCollectionFavorite() == -1 || item.getCollectionFavorite() < lastItem.getCollectionFavorite()))) {
                    res.remove(lastItem);
                    res.add(item);
                }
            } else {
                res.add(item);
            }

            // Tracks the last kept item, so the next item is compared with what remains in the result.
            lastItem = res.get(res.size() - 1);
        }

        return res;
    }

    /**
     * Day bounds are inclusive; the center range is the part the loader fetches and publishes
     * first.
     */
    private static class LoadRequest {
        private int minDay;
        private int maxDay;
        private int minCenterDay;
        private int maxCenterDay;
        private String query;
        private boolean reloadIfTooBig;
        private boolean hasToReload;
    }

    /**
     * Marker type: its fields are never read, and the loader thread reloads the range of the last
     * ordinary request instead.
     */
    private static class ReloadLoadRequest extends LoadRequest {

    }

    /**
     * Holds the loaded items as three lists in the order before, data, after. data grows at both
     * ends with each chunk, while before and after are replaced by the latest chunk loaded in that
     * direction. minDayLoaded and maxDayLoaded track the span actually fetched.
     */
    private static class EventList {
        private LoadRequest loadRequest;
        private LoadRequest lastIncoming;
        private ArrayList<BaseItem> before = new ArrayList<>();
        private final ArrayList<BaseItem> data = new ArrayList<>();
        private ArrayList<BaseItem> after = new ArrayList<>();
        private HashMap<Integer, Integer> dataColorizedDays = null;
        private int minDayLoadedColorizedDays = Integer.MAX_VALUE;
        private int maxDayLoadedColorizedDays = Integer.MIN_VALUE;
        private int minDayLoaded = Integer.MAX_VALUE;
        private int maxDayLoaded = Integer.MIN_VALUE;

        public void setBefore(ArrayList<BaseItem> list) {
            before = list;
        }

        public void addDataBefore(ArrayList<BaseItem> list) {
            if (list != null) {
                data.addAll(0, list);
            }
        }

        public void addDataAfter(ArrayList<BaseItem> list) {
            if (list != null) {
                data.addAll(list);
            }
        }

        public void setAfter(ArrayList<BaseItem> list) {
            after = list;
        }

        public int size() {
            return data.size() + before.size() + after.size();
        }

        /**
         * Partial while the requested range reaches past what has been fetched; for a request
         * 0..200 with 50..122 loaded this is true.
         */
        private boolean isPartial() {
            return loadRequest.maxDay > maxDayLoaded || loadRequest.minDay < minDayLoaded;
        }

        /**
         * A new list is built on every call, so the published list is never the one the loader
         * thread later grows.
         */
        private ArrayList<BaseItem> getList() {
            ArrayList<BaseItem> result = new ArrayList<>(size());
            result.addAll(before);
            result.addAll(data);
            result.addAll(after);

            return result;
        }

        private HashMap<Integer, Integer> getColorizedDays() {
            return dataColorizedDays;
        }
    }

    /**
     * Holds the loader weakly so pending messages do not keep it alive; a fired message stamps
     * lastTimeReloadFired and then runs reloadEvents.
     */
    private static class ReloadHandler extends Handler {
        WeakReference<EventLoader2> mEventLoaderReference;

        private ReloadHandler(EventLoader2 eventLoader) {
            mEventLoaderReference = new WeakReference<>(eventLoader);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mEventLoaderReference != null) {
                EventLoader2 eventLoader = mEventLoaderReference.get();
                if (eventLoader != null) {
                    lastTimeReloadFired = System.currentTimeMillis();
                    eventLoader.reloadEvents();
                }
            }
        }
    }

    /**
     * Runs forever, handling one request at a time, so every read and write of mResult happens on
     * this thread.
     */
    private class LoaderThread extends Thread {

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            while (true) {
                try {
                    // Blocks until a request arrives.
                    LoadRequest request = mQueue.take();
                    long start = System.currentTimeMillis();
                    boolean forceFullReload = false;
                    // Starts from the range the cache last answered, so a reload with no newer
                    // ordinary request still knows what to reload.
                    LoadRequest lastIncoming = mResult != null ? mResult.lastIncoming : null;

                    // Only the newest queued request is handled; a skipped reload request forces a full load
                    while (!mQueue.isEmpty()) {
                        // Example: queue A, Reload, B. A becomes lastIncoming, the skipped Reload
                        // sets forceFullReload, and B is then fully loaded. A skipped ordinary
                        // request passes on its hasToReload flag.
                        if (request instanceof ReloadLoadRequest) {
                            forceFullReload = true;
                        } else {
                            forceFullReload |= request.hasToReload;
                            lastIncoming = request;
                        }

                        request = mQueue.take();
                    }

                    // A reload reuses the last known range; before any range is known there is
                    // nothing to reload.
                    if (request instanceof ReloadLoadRequest) {
                        if (lastIncoming != null) {
                            LogUtil.log("BC2_EventLoader2", "full reload " + lastIncoming.minDay + " to " + lastIncoming.maxDay);
                            fullLoad(lastIncoming);
                        } else {
                            LogUtil.log("BC2_EventLoader2", "reload request, no past request -> do nothing");
                        }
                    } else {
                        LogUtil.log("BC2_EventLoader2", "requested from " + request.minDay + " to " + request.maxDay
                                + ", with center " + request.minCenterDay + " to " + request.maxCenterDay);

                        // Any of these cases discards the cache; otherwise partialLoad tries to
                        // reuse it and a false result falls back to a full load.
                        if (request.hasToReload) {
                            LogUtil.log("BC2_EventLoader2", "full load - has to");
                            fullLoad(request);
                        } else if (forceFullReload) {
                            LogUtil.log("BC2_EventLoader2", "full load - forced");
                            fullLoad(request);
                        } else if (mResult == null) {
                            LogUtil.log("BC2_EventLoader2", "full load - no result yet");
                            fullLoad(request);
                        } else if (!partialLoad(request, mResult)) {
                            LogUtil.log("BC2_EventLoader2", "full load - partial not possible");
                            fullLoad(request);
                        } else {
                            // Records the request so a later reload covers this range.
                            mResult.lastIncoming = request;
                        }
                    }

                    LogUtil.log("BC2_EventLoader2", "completed in: " + (System.currentTimeMillis() - start));
                } catch (InterruptedException e) {
                    LogUtil.log("BC2_EventLoader2", "interrupted");
                }
            }
        }

        /**
         * Installs the new EventList before loading, then loads the center first, the part above
         * it, and the part below, publishing after each chunk. Example: range 0..300 with center
         * 140..160 loads 140..160, then 161..300, then 139 down to 0.
         */
        private void fullLoad(LoadRequest request) {
            EventList result = new EventList();
            result.loadRequest = request;
            result.lastIncoming = request;
            mResult = result;

            int from = Math.max(request.minCenterDay, request.minDay);
            int to = Math.min(request.maxCenterDay, request.maxDay);

            load(result, from, to, false, true);
            loadAbove(result, to + 1, request.maxDay, true);
            loadBelow(result, request.minDay, from - 1, true);
        }

        /**
         * Grows the cached result toward the new range instead of reloading it. Returns false to
         * request a full load when the query changed, when the range shrank by more than 100 days
         * with reloadIfTooBig set, or when nothing overlaps or touches the cached range.
         */
        private boolean partialLoad(LoadRequest request, EventList partialResult) {
            boolean hasNewResult = false;
            boolean fromCenterAbove = false;
            boolean fromCenterBelow = false;

            if (!TextUtils.equals(partialResult.loadRequest.query, request.query)) {
                LogUtil.log("BC2_EventLoader2", "query changed");
                return false;
            }

            // The cached request's center bounds are updated in place because loadAbove and
            // loadBelow split their chunks at them.
            partialResult.loadRequest.minCenterDay = request.minCenterDay;
            partialResult.loadRequest.maxCenterDay = request.maxCenterDay;

            if (partialResult.loadRequest.minDay == request.minDay && partialResult.loadRequest.maxDay == request.maxDay) {
                LogUtil.log("BC2_EventLoader2", "same range");
                publish(partialResult.getList(), partialResult.getColorizedDays(), partialResult.isPartial(),
                        partialResult.loadRequest.query, request.minDay, request.maxDay);

                return true;
            } else if (partialResult.loadRequest.minDay < request.minDay && partialResult.loadRequest.maxDay > request.maxDay) {
                if (request.reloadIfTooBig
                        && ((request.minDay - partialResult.loadRequest.minDay) + (partialResult.loadRequest.maxDay - request.maxDay) > 100)) {
                    LogUtil.log("BC2_EventLoader2", "range much smaller");
                    return false;
                }

                LogUtil.log("BC2_EventLoader2", "within range");
                publish(partialResult.getList(), partialResult.getColorizedDays(), partialResult.isPartial(),
                        partialResult.loadRequest.query, partialResult.loadRequest.minDay, partialResult.loadRequest.maxDay);

                return true;
            } else if (request.maxCenterDay >= partialResult.loadRequest.maxDay + 1 && request.minCenterDay <= partialResult.loadRequest.maxDay + 1) {
                LogUtil.log("BC2_EventLoader2", "partial load center above");
                loadAbove(partialResult, partialResult.loadRequest.maxDay + 1, request.maxCenterDay, false);
                fromCenterAbove = true;
            }

            if (request.minCenterDay <= partialResult.loadRequest.minDay - 1 && request.maxCenterDay >= partialResult.loadRequest.minDay - 1) {
                LogUtil.log("BC2_EventLoader2", "partial load center below");
                loadBelow(partialResult, request.minCenterDay, partialResult.loadRequest.minDay - 1, false);
                fromCenterBelow = true;
            }

            if (fromCenterAbove || fromCenterBelow) {
                publish(partialResult.getList(), partialResult.getColorizedDays(), partialResult.isPartial(),
                        partialResult.loadRequest.query, partialResult.loadRequest.minDay, partialResult.loadRequest.maxDay);
                hasNewResult = true;

                // The cached bounds grow to the new center only after publishing, so that publish
                // reports the previous bounds.
                if (fromCenterAbove) {
                    partialResult.loadRequest.maxDay = request.maxCenterDay;
                }

                if (fromCenterBelow) {
                    partialResult.loadRequest.minDay = request.minCenterDay;
                }
            }

            // maxDay is raised before loading, so each chunk published on the way stays marked
            // partial until the last one arrives.
            if (request.maxDay > partialResult.loadRequest.maxDay && request.minDay <= partialResult.loadRequest.maxDay) {
                LogUtil.log("BC2_EventLoader2", "partial load above");
                int lastMaxDay = partialResult.loadRequest.maxDay;
                partialResult.loadRequest.maxDay = request.maxDay;
                loadAbove(partialResult, lastMaxDay + 1, request.maxDay, true);
                hasNewResult = true;
            }

            // Mirror of the case above for days before the cached minimum, loaded from the old
            // minimum downward.
            if (request.minDay < partialResult.loadRequest.minDay && request.maxDay >= partialResult.loadRequest.minDay) {
                LogUtil.log("BC2_EventLoader2", "partial load below");
                int lastMinDay = partialResult.loadRequest.minDay;
                partialResult.loadRequest.minDay = request.minDay;
                loadBelow(partialResult, partialResult.loadRequest.minDay, lastMinDay - 1, true);
                hasNewResult = true;
            }

            // False when no branch added anything, for example request 500..600 against cached
            // 0..100, which then leads to a full load.
            return hasNewResult;
        }

        /**
         * Walks upward in chunks of at most 73 days, ending a chunk at a center boundary so no
         * chunk straddles it. Example: 0..200 with center 50..60 loads 0..49, 50..60, 61..133,
         * 134..200.
         */
        private void loadAbove(EventList result, int from, int to, boolean commit) {
            int numDays = 73;

            while (from <= to) {
                int end = Math.min(from + numDays - 1, to);

                if (from < result.loadRequest.minCenterDay && result.loadRequest.minCenterDay < end) {
                    end = result.loadRequest.minCenterDay - 1;
                } else if (from < result.loadRequest.maxCenterDay && result.loadRequest.maxCenterDay < end) {
                    end = result.loadRequest.maxCenterDay;
                }

                load(result, from, end, false, commit);
                from = end + 1;
            }
        }

        /**
         * Walks downward in chunks of at most 73 days, prepending each one, and starts a chunk at
         * a center boundary. Example: 0..200 with center 100..150 loads 151..200, 100..150,
         * 27..99, 0..26.
         */
        private void loadBelow(EventList result, int from, int to, boolean commit) {
            int numDays = 73;

            while (to >= from) {
                int start = Math.max(to - numDays + 1, from);

                if (start < result.loadRequest.maxCenterDay && result.loadRequest.maxCenterDay < to) {
                    start = result.loadRequest.maxCenterDay + 1;
                } else if (start < result.loadRequest.minCenterDay && result.loadRequest.minCenterDay < to) {
                    start = result.loadRequest.minCenterDay;
                }

                load(result, start, to, true, commit);
                to = start - 1;
            }
        }

        private void load(EventList result, int from, int to, boolean prepend, boolean publishResult) {
            // The result is read as before at index 0, data at 1 and after at 2; with fewer than
            // three lists nothing is merged, but the loaded span below still widens.
            ArrayList<BaseItem>[] lists = ItemLoaderHelper.load(mContext, from, to, result.loadRequest.query);

            if (lists.length > 2) {
                ArrayList<BaseItem> before = lists[0];
                ArrayList<BaseItem> after = lists[2];
                ArrayList<BaseItem> data = lists[1];

                // When prepending, after is set only on the first chunk of an empty result, since
                // later chunks lie earlier and only their before list belongs at the front;
                // appending mirrors this.
                if (prepend) {
                    if (result.size() == 0) {
                        result.setAfter(after);
                    }

                    result.addDataBefore(data);
                    result.setBefore(before);
                } else {
                    if (result.size() == 0) {
                        result.setBefore(before);
                    }

                    result.addDataAfter(data);
                    result.setAfter(after);
                }
            }

            result.minDayLoaded = Math.min(from, result.minDayLoaded);
            result.maxDayLoaded = Math.max(to, result.maxDayLoaded);

            LogUtil.log("BC2_EventLoader2", "loaded from " + result.minDayLoaded + " to " + result.maxDayLoaded
                    + ", requested from " + result.loadRequest.minDay + " to " + result.loadRequest.maxDay
                    + ", partial? " + result.isPartial() + ", size: " + result.size());

            // The reported bounds are those of this chunk, not the whole loaded span.
            if (publishResult) {
                publish(result.getList(), result.getColorizedDays(), result.isPartial(), result.loadRequest.query, from, to);
            }
        }

        /**
         * Reads the duplicate-filter setting on the loader thread, but filtering and listener
         * lookup happen on the main thread at delivery, so a result is dropped if no listener is
         * registered by then.
         */
        private void publish(ArrayList<BaseItem> results, HashMap<Integer, Integer> colorizedDays, boolean partial, String query, int from, int to) {
            final ArrayList<BaseItem> publishResults = results;
            final HashMap<Integer, Integer> publishColorizedDays = colorizedDays;
            final boolean publishPartial = partial;
            final String publishQuery = query;
            final int publishFrom = from;
            final int publishTo = to;
            final boolean filterOutDuplicates = Settings.Ui.getFilterOutDuplicates(mContext);

            mPublishHandler.post(() -> {
                if (mListener != null) {
                    LogUtil.log("BC2_EventLoader2", "publish result");
                    mListener.onLoadComplete(filterOutDuplicates ? filterOutDuplicates(publishResults) : publishResults, publishColorizedDays, publishPartial, publishQuery, publishFrom, publishTo);
                } else {
                    LogUtil.log("BC2_EventLoader2", "publish not possible");
                }
            });
        }
    }

    /**
     * Reloads the calendar after provider changes, holding reloads back during bursts of
     * notifications.
     */
    private class CalendarProviderObserver extends ContentObserver {
        CalendarProviderObserver(Handler handler) {
            super(handler);
        }

        /**
         * Adds no behavior; it returns whatever the base class returns.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards to the two-argument form so both share the same
            // logic.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any reload still pending is cancelled, so at most one reload message is queued at a
            // time.
            if (mHandler.hasMessages(0)) {
                mHandler.removeMessages(0);
                LogUtil.log("BC2_EventLoader2", "handler clear");
            } else {
                LogUtil.log("BC2_EventLoader2", "handler send");
            }

            // Example: with the last reload long ago, a change at 0 s fires at once; changes at 2
            // s and 4 s each push a delayed reload to 7 s and then 9 s, since every change also
            // stamps the time.
            if (System.currentTimeMillis() - lastTimeReloadFired > 10000) {
                lastTimeReloadFired = System.currentTimeMillis();
                mHandler.sendEmptyMessage(0);
            } else {
                lastTimeReloadFired = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    }

    /**
     * Reacts to changes in the CustomListenerProvider calendar and event URIs.
     */
    private class LocalChangeObserver extends ContentObserver {
        LocalChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            LogUtil.log("BC2_EventLoader2", "local change");
            reloadEvents();
        }
    }
}
