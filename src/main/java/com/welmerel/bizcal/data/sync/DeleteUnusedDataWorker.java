/*
 * Background job that removes task lists, categories and shared-user rows from the task provider
 * when their account is gone. If the input data holds a JSON-encoded Account, only that account's
 * rows are deleted, matched on both name and type. Otherwise it loads the current accounts and
 * deletes every row whose account type isn't "LOCAL" and whose name matches no current account.
 * Every delete goes through a URI built by getPretendSyncAdapterUri, and every path returns
 * success, so WorkManager does not retry the job.
 */
package com.welmerel.bizcal.data.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.ops.AccountLoaderHelper;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

public class DeleteUnusedDataWorker extends Worker {

    public DeleteUnusedDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final ContentResolver cr = context.getContentResolver();
        // Without a resolver there is nothing to clean, so the job returns success instead of
        // failing.
        if (cr == null) return Result.success();

        String deletedAccountString = getInputData().getString("intent.extra.deleted.account");
        Gson gson = Util.getGson();
        // Gson yields null for a missing extra, and that sends control to the full cleanup branch
        // below.
        Account deletedAccount = gson.fromJson(deletedAccountString, Account.class);

        if (deletedAccount != null) {
            LogUtil.syncLog("DeleteUnusedDataWorker.doWork(): " + deletedAccount.name + ", " + deletedAccount.type);
            // Name comes before type, in the order of the placeholders, and the same array serves
            // all three tables.
            String[] args = new String[] {deletedAccount.name, deletedAccount.type};
            cr.delete(getPretendSyncAdapterUri(TasksContract.Tasklists.CONTENT_URI),"tasklist_account_name = ? AND tasklist_account_type = ?", args);
            cr.delete(getPretendSyncAdapterUri(TasksContract.Categories.CONTENT_URI), "accountName = ? AND accountType = ?", args);
            cr.delete(getPretendSyncAdapterUri(TasksContract.SharedMicrosoftUsers.CONTENT_URI), "accountName = ? AND accountType = ?", args);

        } else {
            LogUtil.syncLog("DeleteUnusedDataWorker.doWork(): deletedAccount == null");
            Account[] existingAccounts = AccountLoaderHelper.loadBC2Accounts(context);
            // With no accounts left, every row whose type isn't "LOCAL" is removed.
            if (existingAccounts.length == 0) {
                String[] args = new String[] {"LOCAL"};
                cr.delete(getPretendSyncAdapterUri(TasksContract.Tasklists.CONTENT_URI),"tasklist_account_type != ?", args);
                cr.delete(getPretendSyncAdapterUri(TasksContract.Categories.CONTENT_URI), "accountType != ?", args);
                cr.delete(getPretendSyncAdapterUri(TasksContract.SharedMicrosoftUsers.CONTENT_URI), "accountType != ?", args);
            } else {
                StringBuilder tasklistsSelection = new StringBuilder("tasklist_account_type != ?");
                StringBuilder categoriesSelection = new StringBuilder("accountType != ?");
                StringBuilder sharedMicrosoftUsersSelection = new StringBuilder("accountType != ?");
                // Slot 0 binds the type placeholder and slot i+1 binds the i-th name. For example,
                // accounts "a" and "b" give "accountType != ? AND accountName != ? AND accountName
                // != ?" with {"LOCAL","a","b"}. Only names are compared, so a row survives if its
                // name equals any current account's name.
                String[] args = new String[existingAccounts.length + 1];
                args[0] = "LOCAL";

                for(int i = 0; i < existingAccounts.length; i++) {
                    tasklistsSelection.append(" AND tasklist_account_name != ?");
                    categoriesSelection.append(" AND accountName != ?");
                    sharedMicrosoftUsersSelection.append(" AND accountName != ?");
                    args[i + 1] = existingAccounts[i].name;
                }

                // The three selections have the same number of placeholders, so one args array
                // fits all of them.
                cr.delete(getPretendSyncAdapterUri(TasksContract.Tasklists.CONTENT_URI), tasklistsSelection.toString(), args);
                cr.delete(getPretendSyncAdapterUri(TasksContract.Categories.CONTENT_URI), categoriesSelection.toString(), args);
                cr.delete(getPretendSyncAdapterUri(TasksContract.SharedMicrosoftUsers.CONTENT_URI), sharedMicrosoftUsersSelection.toString(), args);
            }
        }

        return Result.success();
    }

    /**
     * Returns a new URI with caller_is_sync_adapter set to a fixed value. Each delete in this
     * worker goes through it.
     */
    public static Uri getPretendSyncAdapterUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("caller_is_sync_adapter", "pretend_to_be_syncadapter").build();
    }
}
