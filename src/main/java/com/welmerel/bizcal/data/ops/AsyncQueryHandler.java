package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Applies {@link CalendarOperation}s asynchronously on a worker thread.
 * <p>Handles insert, update and delete operations and reports each result back on the calling thread.
 */
public abstract class AsyncQueryHandler extends Handler {

	/**
	 * Both are held weakly. If the resolver has been collected, the worker drops the message and
	 * no reply or callback follows.
	 */
	final WeakReference<Context> mContext;

	final WeakReference<ContentResolver> mResolver;

	/**
	 * One worker thread and looper is shared by all instances. It is created lazily by the first
	 * constructor.
	 */
	private static Looper sLooper = null;

	private final Handler mWorkerThreadHandler;

	/**
	 * Counts queued operations, including secondary ones. It is raised in startOperation and again
	 * on the worker thread.
	 */
	protected int mNumberOperations;

	/**
	 * These must match the codes passed to CalendarOperation. Any other code gets no completion
	 * callback.
	 */
	private static final int INSERT = 2;
	private static final int UPDATE = 3;
	private static final int DELETE = 4;

	private static final String TAG = "BC2_AsyncQuery";

	/**
	 * Arguments passed between the calling handler and the worker thread.
	 */
	private final static class WorkerArgs {
		private Handler handler;
		private ArrayList<CalendarOperation> operations;
		private ArrayList<ContentProviderResult> result;
	}

	/**
	 * Create a new async query handler.
	 *
	 * @param context The context to be used for the underlying
	 *                  {@link ContentResolver}
	 */
	AsyncQueryHandler(Context context) {
		mContext = new WeakReference<>(context);
		mResolver = new WeakReference<>(context.getContentResolver());

		// The class lock keeps concurrent constructors from starting more than one worker thread.
		synchronized (AsyncQueryHandler.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("AsyncQueryWorker");
				thread.start();
				sLooper = thread.getLooper();
			}
		}
		mWorkerThreadHandler = createHandler(sLooper);
	}

	private Handler createHandler(Looper looper) {
		return new WorkerHandler(looper);
	}

	/**
	 * Class to handle messages being delivered to the worker thread.
	 */
	private class WorkerHandler extends Handler {

		private WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ContentResolver resolver = mResolver.get();
			if (resolver == null) return;

			WorkerArgs args = (WorkerArgs) msg.obj;

			// A null or empty list skips applying, so the reply carries a null result and no
			// callbacks run.
			if(args.operations != null && args.operations.size() > 0) {
				ArrayList<CalendarOperation> secondaryOperations = new ArrayList<>(args.operations.size());
				for(CalendarOperation currentOp : args.operations) {
					if(currentOp == null) {
						continue;
					}
					if(currentOp.getSecondaryOperation() != null) {
						secondaryOperations.add(currentOp.getSecondaryOperation());
					}
				}
				// Secondaries go after all primaries. Only one level is collected: a secondary's
				// own secondary is ignored.
				args.operations.addAll(secondaryOperations);
				mNumberOperations = mNumberOperations + secondaryOperations.size();

				ArrayList<ContentProviderOperation> calOperations = new ArrayList<>(args.operations.size());
				ArrayList<ContentProviderOperation> tasksOperations = new ArrayList<>(args.operations.size());
				ArrayList<ContentProviderOperation> contactsOperations = new ArrayList<>(args.operations.size());
				// Nulls are removed here because handleMessage looks up operations by the same
				// position as results.
				for(Iterator<CalendarOperation> iterator = args.operations.iterator(); iterator.hasNext(); ) {
					CalendarOperation op = iterator.next();
					if(op == null) {
						iterator.remove();
						continue;
					}

					String authority = op.getContentProviderOperation().getUri().getAuthority();

					if(TextUtils.equals(authority, CalendarContract.AUTHORITY)) {
						calOperations.add(op.getContentProviderOperation());
					} else if(TextUtils.equals(authority, TasksContract.AUTHORITY)) {
						tasksOperations.add(op.getContentProviderOperation());
					} else if(TextUtils.equals(authority, ContactsContract.AUTHORITY)) {
						contactsOperations.add(op.getContentProviderOperation());
					} else {
						// This is unchecked and outside the try below. It leaves handleMessage,
						// and no reply is sent.
						throw new IllegalArgumentException("invalid authority");
					}
				}
				// Batches run per authority in the order calendar, tasks, contacts, each one
				// separately, so the operations are put in that order too: result i belongs to
				// operation i. If a later batch fails, results of earlier ones stay in the list and
				// are still delivered, and its own operations get a null result.
				List<String> authorities = Arrays.asList(CalendarContract.AUTHORITY, TasksContract.AUTHORITY, ContactsContract.AUTHORITY);
				args.operations.sort(Comparator.comparingInt(op -> authorities.indexOf(op.getContentProviderOperation().getUri().getAuthority())));
				args.result = new ArrayList<>(args.operations.size());
				try {
					if(calOperations.size() > 0) {
						args.result.addAll(Arrays.asList(resolver.applyBatch(CalendarContract.AUTHORITY, calOperations)));
					}
					if(tasksOperations.size() > 0) {
						args.result.addAll(Arrays.asList(resolver.applyBatch(TasksContract.AUTHORITY, tasksOperations)));

					}
					if(contactsOperations.size() > 0) {
						args.result.addAll(Arrays.asList(resolver.applyBatch(ContactsContract.AUTHORITY, contactsOperations)));
					}
				} catch (RemoteException | OperationApplicationException | SQLiteException e) {
					FlurryUtil.logNonFatalException(" Error Misc", "Exception thrown in AsyncQueryHandler", e, mContext.get());
					LogUtil.logException(e);
					while (args.result.size() < args.operations.size()) {
						args.result.add(null);
					}
				}
			}

			// Send the result back to the handler
			Message reply = args.handler.obtainMessage();
			reply.obj = args;
			LogUtil.log(TAG, "WorkerHandler.handleMsg: msg.arg1=" + msg.arg1 + ", reply.what=" + reply.what);
			reply.sendToTarget();
		}
	}

	/**
	 * Begins an asynchronous operation given the parameters.
	 *
	 * @param operations   An array of {@link CalendarOperation} included on the operations issued.
	 */
	public void startOperation(CalendarOperation... operations) {
		// The array is copied into an ArrayList because the worker appends secondaries. The list
		// from Arrays.asList is fixed-size. Nulls get no callback, so they are dropped before
		// counting; otherwise the count is never reached and no change is notified.
		Message msg = mWorkerThreadHandler.obtainMessage();
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.operations = new ArrayList<>(Arrays.asList(operations));
		args.operations.removeAll(Collections.singleton(null));
		mNumberOperations = mNumberOperations + args.operations.size();
		msg.obj = args;
		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * Called when an asynchronous {@link #startOperation(CalendarOperation...)} is
	 * completed.
	 *  @param token  - The token to identify the operation (@see CalendarOperation.java)
	 * @param result - The result of the applyBatch() operations
	 * @param notifyChanged - Whether the results need to be sent to listeners or not.
	 * @param syncToNetwork Whether a sync is requested or not.
	 */
	protected void onInsertComplete(Object token, ContentProviderResult result, boolean notifyChanged, boolean syncToNetwork) {
	}

	/**
	 * Unlike insert and delete, no syncToNetwork flag is passed.
	 */
	protected void onUpdateComplete(Object token, ContentProviderResult result, boolean notifyChanged) {
	}

	/**
	 * Called when an asynchronous {@link #startOperation(CalendarOperation...) delete} is
	 * completed.
	 *  @param token  - The token to identify the operation (@see CalendarOperation.java)
	 * @param result - The result of the applyBatch() operations
	 * @param notifyChanged - Whether the results need to be sent to listeners or not.
	 * @param syncToNetwork Whether a sync is requested or not
	 */
	protected void onDeleteComplete(Object token, ContentProviderResult result, boolean notifyChanged, boolean syncToNetwork) {
	}

	/**
	 * Runs on the caller's thread. One callback is made per returned result, picked by the
	 * operation's code, and unknown codes are ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		WorkerArgs args = (WorkerArgs) msg.obj;

		LogUtil.log(TAG, "AsyncQueryHandler.handleMessage: msg.what=" + msg.what + ", msg.arg1=" + msg.arg1);
		if(args.result != null) {
			for(int i=0; i<args.result.size(); i++) {
				CalendarOperation currentOp = args.operations.get(i);
				if(currentOp == null) {
					continue;
				}

				switch (currentOp.getOperation()) {
					case INSERT:
						onInsertComplete(currentOp.getCookie(), args.result.get(i), currentOp.isNotifyChange(), currentOp.isSyncToNetwork());
						break;
					case DELETE:
						onDeleteComplete(currentOp.getCookie(), args.result.get(i), currentOp.isNotifyChange(), currentOp.isSyncToNetwork());
						break;
					case UPDATE:
						onUpdateComplete(currentOp.getCookie(), args.result.get(i), currentOp.isNotifyChange());
						break;
					default:
				}
			}
		}
	}


}
