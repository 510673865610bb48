/*
 * Abstract base that reads one row from content provider URIs described by ProviderTask entries
 * and pushes the column values into each task's EngineApi target as named variables. loadAll calls
 * onBeforeLoad and then loadModel for every key in models. loadModel queries with the user id
 * prefixed to the authority, moves to the chosen row, converts each column by its declared type,
 * passes it through transform and stores it in task.results. postLoad then hands the task to
 * applyModel on the main thread, which writes each result and then sets the task's flag variable
 * to "1". The ContentObserver reloads everything on the shared executor, but only while
 * needsRefresh is set; it clears the flag first, so one change triggers one reload until the flag
 * is set again.
 */
package app.provider2;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.events.Logger2;
import app.events.TaskExecutor;

public abstract class ContentProviderModel {
    /**
     * 1-based index of the cursor row that loadModel reads.
     */
    private int rowLimit = 1;
    /**
     * Prefixed onto the authority of every query URI by appendUserId.
     */
    private int userId;
    protected volatile Context context;
    protected final ContentObserver contentObserver;
    protected Handler handler;
    protected final Map<ProviderTask, QueryArgs> queries;
    protected final Map<ProviderTask, engine.EngineApi> models;
    protected boolean needsRefresh;
    protected final Map<ProviderTask, Object> values;
    private final AtomicBoolean updating;

    protected void onBeforeLoad() {
    }

    /**
     * Returns the value unchanged; subclasses can rewrite it per uri, column and type.
     */
    protected String transform(String uri, String name, String type, String value) {
        return value;
    }

    /** Prefixes the authority with "userId@" unless the uri already carries user info. */
    public static Uri appendUserId(Uri uri, int userId) {
        if (uri == null) {
            return null;
        }
        if (hasUserInfo(uri)) {
            return uri;
        }
        return uri.buildUpon().encodedAuthority("" + userId + "@" + uri.getEncodedAuthority()).build();
    }

    public static boolean hasUserInfo(Uri uri) {
        if (uri == null) {
            return false;
        }
        return !TextUtils.isEmpty(uri.getUserInfo());
    }

    protected static class QueryArgs {
        public String selection;
        public String[] selectionArgs;
    }

    /**
     * Consulted only for tasks that have a selectionKey and no literal selection.
     */
    protected QueryArgs getQuery(ProviderTask model) {
        return this.queries.get(model);
    }

    public ContentProviderModel() {
        final Handler contentHandler = new Handler(Looper.getMainLooper());
        this.models = new ConcurrentHashMap<>();
        this.values = new ConcurrentHashMap<>();
        this.queries = new ConcurrentHashMap<>();
        this.updating = new AtomicBoolean(false);
        this.needsRefresh = false;
        this.contentObserver = new ContentObserver(contentHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The check and clear run on the main looper, so a burst of changes causes one
                // reload until needsRefresh is set to true again.
                if (uri != null && ContentProviderModel.this.needsRefresh) {
                    ContentProviderModel.this.needsRefresh = false;
                    TaskExecutor.Companion.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            ContentProviderModel.this.loadAll();
                        }
                    });
                }
            }
        };
    }

    protected void postLoad(ProviderTask model) {
        if (this.context != null) {
            // On the main thread the model is applied synchronously, with no message.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                applyModel(model);
                return;
            }
            if (this.handler == null) {
                this.handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        ContentProviderModel.this.applyModel((ProviderTask) msg.obj);
                    }
                };
            }
            // A pending apply for the same task is dropped before posting, because applyModel
            // reads task.results when it runs, so one apply is enough.
            this.handler.removeMessages(0, model);
            Message msg = Message.obtain();
            msg.obj = model;
            this.handler.sendMessage(msg);
        }
    }

    public void loadAll() {
        if (this.context != null) {
            if (!this.models.isEmpty()) {
                onBeforeLoad();
                for (ProviderTask task : this.models.keySet()) {
                    loadModel(task);
                }
            }
        }
    }

    protected void loadModel(ProviderTask task) {
        // columns, columnTypes and targetNames are read together by index, so they must be the
        // same length.
        if (task.columns == null) {
            return;
        }
        String selection;
        String[] selectionArgs;
        // Order of precedence: a literal selection with no args, then the registered query for a
        // selectionKey (the task is skipped if none is registered), then no filter.
        if (!TextUtils.isEmpty(task.selection)) {
            selection = task.selection;
            selectionArgs = null;
        } else if (!TextUtils.isEmpty(task.selectionKey)) {
            QueryArgs query = getQuery(task);
            if (query == null) {
                return;
            }
            selection = query.selection;
            selectionArgs = query.selectionArgs;
        } else {
            selection = null;
            selectionArgs = null;
        }
        Cursor cursor = null;
        try {
            Context ctx = this.context;
            if (ctx == null) {
                return;
            }
            // A null projection and sort order ask for every column in the provider's default
            // order.
            cursor = ctx.getContentResolver().query(appendUserId(Uri.parse(task.uri), this.userId), null, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // Move to the row numbered rowLimit; give up if the cursor has fewer rows
            for (int row = 1; row < this.rowLimit; row++) {
                if (!cursor.moveToNext()) {
                    return;
                }
            }
            for (int i = 0; i < task.columns.length; i++) {
                String columnName = task.columns[i];
                String fieldType = task.columnTypes[i];
                try {
                    String value;
                    // Type names are case-sensitive. An unknown type yields null and the column is
                    // skipped; a null type throws inside the inner try and skips only that column.
                    switch (fieldType) {
                        case "int":
                            value = String.valueOf(cursor.getInt(cursor.getColumnIndex(columnName)));
                            break;
                        case "string":
                            value = cursor.getString(cursor.getColumnIndex(columnName));
                            break;
                        case "double":
                            value = String.valueOf(cursor.getDouble(cursor.getColumnIndex(columnName)));
                            break;
                        case "float":
                            value = String.valueOf(cursor.getFloat(cursor.getColumnIndex(columnName)));
                            break;
                        case "long":
                            value = String.valueOf(cursor.getLong(cursor.getColumnIndex(columnName)));
                            break;
                        default:
                            value = null;
                            break;
                    }
                    // A SQL NULL string is not stored, so any value from an earlier load stays in
                    // results.
                    if (value != null) {
                        String result = transform(task.uri, columnName, fieldType, value);
                        // Results are keyed by the target variable name, not by the column.
                        // ConcurrentHashMap rejects nulls, so a null transform result or a null
                        // target name throws and is caught for that column alone.
                        task.results.put(task.targetNames[i], result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Posted even if every column failed, so the flag is still set to "1".
            postLoad(task);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void applyModel(ProviderTask task) {
        // A task removed from models between load and apply is ignored.
        if (this.models.containsKey(task)) {
            try {
                for (Map.Entry<String, String> entry : task.results.entrySet()) {
                    task.target.updateVariable(entry.getKey(), entry.getValue());
                    Logger2.LogFacade.debug("ContentProviderModel", "Var name = " + entry.getKey() + " value = " + entry.getValue());
                }
                // The flag is set after all variables, so anything watching it sees values already
                // updated; an exception partway through skips the flag.
                task.target.updateVariable(task.flagName, "1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
