/*
 * Keeps the list of stored accounts and the active one, mirrored from the "accounts" table in
 * accounts.db. loadAccounts reads all rows into memory and makes the row flagged active current.
 * Inserts, updates and deletes are posted to one background HandlerThread, so database writes run
 * in posting order off the caller's thread. switchAccount flips the active flags, persists both
 * accounts, resets the per-account stores and caches, and posts the change to the registered
 * listeners on the main handler. The per-account stores poll the public isReady flag before naming
 * their database files after getCurrentId(), so opening them depends on isReady becoming true.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.ApiConstants;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.voip.CallManager;

public class AccountManager {
    /**
     * Created on the first getDbHelper call with whatever context that call passes, then reused by
     * every read and write.
     */
    private static AccountDbHelper dbHelper;
    /**
     * In-memory copy of the table rows; getAccounts hands out this same list object, and
     * loadAccounts appends to it rather than replacing it.
     */
    private static List<AccountInfo> accounts = new ArrayList<>();
    /**
     * Can become null when switchAccount is given a null target; getCurrentId dereferences it
     * without a check.
     */
    private static AccountInfo currentAccount;
    private static List<AccountListener> listeners = new ArrayList<>();
    /**
     * Kept so addListener can replay the most recent switch to a listener registered after it
     * happened.
     */
    private static AccountSwitch lastSwitch;
    /**
     * Started in the static block; the handler bound to its looper runs posted writes one at a
     * time, in the order they were posted.
     */
    private static HandlerThread accountsThread = new HandlerThread("accounts-thread");
    private static Handler handler;
    public static boolean isReady;

    static {
        accountsThread.start();
        handler = new Handler(accountsThread.getLooper());
    }

    public static void addListener(AccountListener listener) {
        listeners.add(listener);
        // The replay runs synchronously on the caller's thread, unlike switchAccount, which posts
        // notifications to the main handler.
        if (lastSwitch != null)
            listener.onAccountChanged(lastSwitch.from, lastSwitch.to);
    }
    public static void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    private static AccountDbHelper getDbHelper(Context context) {
        if (dbHelper == null)
            dbHelper = new AccountDbHelper(context);
        return dbHelper;
    }

    public static List<AccountInfo> getAccounts() {
        return accounts;
    }

    public static void loadAccounts(Context context) {
        AccountDbHelper dbHelper = getDbHelper(context);
        // Opening the database here is what triggers onUpgrade on an old file, which sets the
        // version fields checked after the loop.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s", "accounts"), null);
        while (cursor.moveToNext()) {
            AccountInfo info = new AccountInfo();
            info.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            try {
                // Text columns are URL-encoded by insertAccountRow and updateAccountRow, so
                // decoding reverses that; a name "A B" is stored as "A+B" and read back as "A B".
                info.name = URLDecoder.decode(cursor.getString(cursor.getColumnIndexOrThrow("name")), "UTF-8");
                info.avatar = URLDecoder.decode(cursor.getString(cursor.getColumnIndexOrThrow("avatar")), "UTF-8");
                info.token = URLDecoder.decode(cursor.getString(cursor.getColumnIndexOrThrow("token")), "UTF-8");
                String extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
                // The extra column only exists since schema version 2, so rows written before that
                // hold null here; "{}" stands in for an empty JSON object.
                if (extra == null) extra = "{}";
                info.extra = URLDecoder.decode(extra, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            info.lastLogin = cursor.getLong(cursor.getColumnIndexOrThrow("last_login"));
            info.isActive = cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) == 1;
            info.ts = cursor.getInt(cursor.getColumnIndexOrThrow("ts"));
            info.pts = cursor.getInt(cursor.getColumnIndexOrThrow("pts"));
            info.accIndex = cursor.getInt(cursor.getColumnIndexOrThrow("acc_index"));
            accounts.add(info);
            // If several rows are flagged active, the last one read becomes current.
            if (info.isActive) {
                currentAccount = info;
                if (CallManager.getInstance().isRunning()) CallManager.getInstance().setAccount(info);
            }
        }
        cursor.close();
        // oldVersion is not -1 only when onUpgrade ran during this load; rewriting each account
        // fills the newly added columns from the loaded values, and resetting both fields keeps
        // later loads from repeating it.
        if (dbHelper.oldVersion != -1) {
            for (AccountInfo acc : accounts) {
                updateAccount(acc);
            }
            dbHelper.oldVersion = -1;
            dbHelper.newVersion = -1;
        }
    }

    public static void registerPushToken(AccountInfo account) {
        // Does nothing when SVApp.isGmsAvailable() returns false.
        if (!SVApp.isGmsAvailable()) return;
        // getToken is a blocking call, so it runs on a plain new thread; an IOException is printed
        // and the registration is dropped.
        new Thread() {
            @Override
            public void run() {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
                    // Uses the passed account's own access token, so the registration is tied to
                    // that account rather than to whichever one is current.
                    new RegisterDeviceRequest(token).param("access_token", account.token).exec();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static void insertAccount(AccountInfo info) {
        // Returns immediately; the row, the list and the current account change later on the
        // accounts thread, so getAccounts may not show the account right after this call.
        handler.post(() -> insertAccountRow(info));
    }

    private static void insertAccountRow(AccountInfo info) {
        AccountDbHelper dbHelper = getDbHelper(SVApp.instance);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // acc_index is assigned inside the argument list, so the object receives its index as
            // the row is written; with a highest stored index of 4 it gets 5. Strings are
            // URL-encoded and single-quoted, numbers go in unquoted.
            db.execSQL(String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (%s, %s, '%s', '%s', '%s', %s, %s, '%s', %s, %s)", "accounts", "acc_index", "id", "name", "avatar", "token", "is_active", "last_login", "extra", "ts", "pts", info.accIndex = nextAccIndex(), info.id, URLEncoder.encode(info.name, "UTF-8"), URLEncoder.encode(info.avatar, "UTF-8"), URLEncoder.encode(info.token, "UTF-8"), info.isActive ? 1 : 0, info.lastLogin, URLEncoder.encode(info.extra, "UTF-8"), info.ts, info.pts));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        accounts.add(info);
        if (info.isActive) {
            currentAccount = info;
        }
    }

    /**
     * Needs a current account, because fromAccount is dereferenced unconditionally. With a null
     * target the old account is marked inactive only in memory, since nothing is written on that
     * path.
     */
    public static void switchAccount(AccountInfo toAccount) {
        // Cleared first and set again only after registerPushToken has started its thread, so the
        // flag records that a registration was started, not that it finished.
        AppSettings.setPushesRegistered(false);
        AccountInfo fromAccount = getCurrentAccount();
        fromAccount.isActive = false;
        if (toAccount != null) {
            toAccount.isActive = true;
            toAccount.lastLogin = System.currentTimeMillis();
            // Both writes are queued on the accounts thread, the old account first.
            updateAccounts(fromAccount, toAccount);
            registerPushToken(toAccount);
            AppSettings.setPushesRegistered(true);
            if (CallManager.getInstance().isRunning()) CallManager.getInstance().setAccount(toAccount);
        }
        // Assigned before the store resets below, because each reset opens a database whose file
        // name is built from getCurrentId(); with a null target the stores fall back to id 0.
        currentAccount = toAccount;
        ImCache.reset(true, true);
        // Recorded before listeners are notified, so a listener added from now on receives this
        // same switch through addListener.
        lastSwitch = new AccountSwitch();
        lastSwitch.from = fromAccount;
        lastSwitch.to = toAccount;
        // switch all the stores
        VoiceDecodeStore.reset();
        RepostHideStore.reset();
        PeerEncodingStore.reset();
        NameHideStore.reset();
        ProfileRenameStore.reset();
        GroupRenameStore.reset();
        NewsCacheStore.reset();
        AppSettings.resetCachedLists();
        SVApp.initBackgroundServices();

        // Each listener gets its own post to UiHelper.mainHandler, so callbacks run later on the
        // main thread in registration order.
        for (AccountListener listener : listeners) {
            Logger.log("sova", "Changing account, notifying " + listener.getClass().getName());
            UiHelper.mainHandler.post(() -> notifyListener(listener, fromAccount, toAccount));
        }
    }

    private static void notifyListener(AccountListener listener, AccountInfo fromAccount, AccountInfo toAccount) {
        listener.onAccountChanged(fromAccount, toAccount);
    }

    public static void updateAccounts(AccountInfo... infos) {
        for (AccountInfo info: infos) {
            updateAccount(info);
        }
    }

    public static void updateAccount(AccountInfo info) {
        // The AccountInfo object is read only when the runnable runs, so changes made to it before
        // then are written too.
        handler.post(() -> updateAccountRow(info));
    }

    private static void updateAccountRow(AccountInfo info) {
        AccountDbHelper dbHelper = getDbHelper(SVApp.instance);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Rows are matched on acc_index while id is rewritten like any other column, so
            // acc_index is the key that identifies an account row. Numbers are quoted here, and
            // SQLite's integer affinity converts them back for INTEGER columns.
            db.execSQL(String.format("UPDATE %s SET %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s', %s='%s' WHERE %s='%s'", "accounts", "id", info.id, "name", URLEncoder.encode(info.name, "UTF-8"), "avatar", URLEncoder.encode(info.avatar, "UTF-8"), "token", URLEncoder.encode(info.token, "UTF-8"), "is_active", info.isActive ? 1 : 0, "last_login", info.lastLogin, "extra", URLEncoder.encode(info.extra, "UTF-8"), "ts", info.ts, "pts", info.pts, "acc_index", info.accIndex));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private static int nextAccIndex() {
        AccountDbHelper dbHelper = getDbHelper(SVApp.instance);
        // An aggregate query returns one row even on an empty table; with indexes 0 to 4 stored,
        // MAX gives 4 and the method returns 5.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(String.format("SELECT MAX(%s) FROM %s", "acc_index", "accounts"), null);
        int next = -1;
        if (cursor.moveToLast()) {
            next = cursor.getInt(0);
            cursor.close();
        }
        return next + 1;
    }

    public static void deleteAccount(AccountInfo info) {
        Logger.log("sova", "Deleting account " + info.accIndex);
        // Only the log line runs now; the row delete and the list removal happen later on the
        // accounts thread.
        handler.post(() -> deleteAccountRow(info));
    }

    private static void deleteAccountRow(AccountInfo info) {
        AccountDbHelper dbHelper = getDbHelper(SVApp.instance);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matching on acc_index means info must carry the index it got from loadAccounts or
        // insertAccountRow.
        db.execSQL(String.format("DELETE FROM %s WHERE %s=%s", "accounts", "acc_index", info.accIndex));
        accounts.remove(info);
    }

    public static int getCurrentId() {
        return currentAccount.id;
    }

    public static AccountInfo getCurrentAccount() {
        return currentAccount;
    }

    private static class AccountSwitch {
        AccountInfo from, to;
    }

    /**
     * Schema version 3: onCreate builds the full current table, so a fresh install never runs
     * onUpgrade and oldVersion stays -1.
     */
    private static class AccountDbHelper extends SQLiteOpenHelper implements ApiConstants {
        int oldVersion = -1;
        int newVersion = -1;

        AccountDbHelper(Context context) {
            super(context, "accounts.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is SQLite's row id alias, while acc_index is the application's own key for an
            // account row.
            db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER)", "accounts", "_id", "acc_index", "id", "name", "avatar", "token", "last_login", "is_active", "extra", "ts", "pts"));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The steps are cumulative: upgrading from version 1 runs both blocks, from version 2
            // only the second.
            if (oldVersion < 2) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", "accounts", "extra"));
            }
            if (oldVersion < 3) {
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "accounts", "ts"));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", "accounts", "pts"));
            }
            // Stored so loadAccounts knows, after the open, that every row must be rewritten.
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
        }
    }
}
