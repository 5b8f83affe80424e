/*
 * Runs an import or export background task inside a fragment kept across configuration changes, so
 * the task and its progress reporting survive activity recreation. The task class is named in the
 * 'async_task' argument and built by reflection; setProgressListener may be called before or after
 * onCreate and reaches the task either way.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.LogUtil;

import java.lang.reflect.Constructor;

public class ImportExportHelperFragment extends Fragment {
	
	private BaseAsyncTask mAsyncTask;
	private BaseAsyncTask.ProgressListener mProgressListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setRetainInstance(true);
		
		String importAsyncTaskName = getArguments().getString("async_task");

		try {
		    // The named class must have a public constructor taking (Activity, Bundle); any
		    // failure to load, build or start it cancels and closes the activity.
		    Class<?> importAsynctaskClass = Class.forName(importAsyncTaskName);
		    Constructor<?> importAsyncTaskConstructor = importAsynctaskClass.getConstructor(Activity.class, Bundle.class);

			mAsyncTask = (BaseAsyncTask) importAsyncTaskConstructor.newInstance(getActivity(), getArguments());
			
			if (mProgressListener != null) {
				mAsyncTask.setProgressListener(mProgressListener);
			}
			
			mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			LogUtil.logException(e);
			if (getActivity() != null) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
		}
	}
	
	public void setProgressListener(BaseAsyncTask.ProgressListener progressListener) {
		mProgressListener = progressListener;
		
		if (mAsyncTask != null) {
			mAsyncTask.setProgressListener(progressListener);
		}
	}
}
