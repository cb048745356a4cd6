/*
 * Keeps purchase data in a local SQLite database with two tables. The payloads table maps a
 * request ID to its sku and payload. The purchases table holds one status row per receipt and
 * user, together with the request ID. Each public method is synchronized and reaches the database
 * through database(), which opens it on first use and again after Close. A status is stored as the
 * name of a GIPayPurchaseRecordStatus value.
 */
package com.elravo.giservices.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The payloads of purchase requests and the status of each purchase, kept in a local database so
 * that validation can be retried and consumption told after a restart.
 */
public class GIPayDatabase extends SQLiteOpenHelper {
    private static final String NAME = "gipay.db";

    private SQLiteDatabase db;

    public GIPayDatabase(Context context) {
        // Schema version 1, with an empty onUpgrade.
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE payloads (request_id TEXT PRIMARY KEY, sku TEXT, payload TEXT)");
        // The composite key lets one receipt have a separate row for each user.
        database.execSQL("CREATE TABLE purchases (receipt TEXT, user TEXT, status TEXT, request_id TEXT, PRIMARY KEY (receipt, user))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public synchronized void Open() {
        if (db == null || !db.isOpen()) {
            // Also reopens after Close, or if the database was closed some other way.
            db = getWritableDatabase();
        }
    }

    public synchronized void Close() {
        // The field is cleared so that the next query opens a fresh database.
        close();
        db = null;
    }

    private SQLiteDatabase database() {
        Open();
        return db;
    }

    public synchronized String GetPayload(String requestID) {
        try (Cursor cursor = database().rawQuery("SELECT payload FROM payloads WHERE request_id = ?", new String[]{requestID})) {
            // Returns null when no row has this request ID.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public synchronized void SavePayload(String requestID, String sku, String payload) {
        ContentValues values = new ContentValues();
        values.put("request_id", requestID);
        values.put("sku", sku);
        values.put("payload", payload);
        // Saving the same request ID again overwrites its sku and payload.
        database().insertWithOnConflict("payloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized GIPayPurchaseRecord GetPurchaseRecord(String receiptID, String userID) {
        return readRecord("receipt = ? AND user = ?", receiptID, userID);
    }

    public synchronized GIPayPurchaseRecord GetPurchaseRecordWithRequest(String requestID) {
        return readRecord("request_id = ?", requestID);
    }

    private GIPayPurchaseRecord readRecord(String where, String... args) {
        try (Cursor cursor = database().query("purchases", new String[]{"status"}, where, args, null, null, null)) {
            // Only the first matching row is read. Stored text that is not a status name makes
            // valueOf throw IllegalArgumentException.
            return cursor.moveToFirst() ? new GIPayPurchaseRecord(GIPayPurchaseRecordStatus.valueOf(cursor.getString(0))) : null;
        }
    }

    public synchronized void CreatePurchase(String receiptID, String userID, GIPayPurchaseRecordStatus status, String requestID) {
        ContentValues values = new ContentValues();
        values.put("receipt", receiptID);
        values.put("user", userID);
        values.put("status", status.name());
        values.put("request_id", requestID);
        // Replacing on the same receipt and user resets the status and request ID.
        database().insertWithOnConflict("purchases", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void UpdatePurchaseStatus(String receiptID, GIPayPurchaseRecordStatus from, GIPayPurchaseRecordStatus to) {
        ContentValues values = new ContentValues();
        values.put("status", to.name());
        // Changes only rows for this receipt that still have status from, for every user. For
        // example, RECEIVED to CONSUMED leaves a row already marked VALIDATION_RETRY unchanged.
        database().update("purchases", values, "receipt = ? AND status = ?", new String[]{receiptID, from.name()});
    }

    public synchronized boolean HasPurchasesToRetryValidation() {
        // True when at least one purchase row is marked VALIDATION_RETRY.
        return DatabaseUtils.queryNumEntries(database(), "purchases", "status = ?",
                new String[]{GIPayPurchaseRecordStatus.VALIDATION_RETRY.name()}) > 0;
    }
}
