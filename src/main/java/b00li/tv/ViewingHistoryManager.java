/*
 * Keeps one customer's viewing history in an SQLite file under a "history" folder and serves it as
 * a list ordered by watchTime, newest first. Reads go through a window of up to 320 rows cached in
 * memory. Writes go straight to the database through _doInsert and _doDelete. Outside a
 * transaction these notify listeners at once; inside one they only increment _transaction, and
 * commit notifies once if that count rose above 1. start must receive a non-empty customer id
 * before any database work happens, and _checkDB reopens the file lazily after corruption.
 */
package b00li.tv;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;
import b00li.util.FS;
import b00li.util.ResetableTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own DatabaseErrorHandler, so a corruption report from SQLite only sets _dbBad for
 * the next _checkDB to act on.
 */
public class ViewingHistoryManager implements DatabaseErrorHandler {
    /**
     * Cached window of rows in watchTime-descending order; the first entry is database row
     * _viewBaseRow, and each entry's _index holds its row number.
     */
    ArrayList<ViewingHistory> _viewings;
    /**
     * Id lookup for the same entries as _viewings; the two are filled and cleared together.
     */
    HashMap<String, ViewingHistory> _viewingsById;
    /**
     * Record most recently loaded by id from outside the cached window; cleared when the database
     * is rebuilt.
     */
    ViewingHistory _lastIdRecord;
    /**
     * Set by onCorruption or by a failed reopen in _rebuildDB; while true, _checkDB attempts a
     * rebuild on every call.
     */
    private boolean _dbBad;

    /**
     * Mutable copy of a row's identity handed to the validation callback; the callback's edits to
     * these fields decide what revalidateViewingHistory writes back.
     */
    public static class ViewingHistoryInfo {
        ViewingHistoryInfo(String id, String name, String cId, String cName) {
            this.id = id;
            this.name = name;
            channelId= cId;
            channelName = cName;
        }

        public String id;
        public String name;
        public String channelId;
        public String channelName;
    }

    /**
     * Returning false stops the scan after the current row is applied; setting info.id to ""
     * deletes the row, and changing name or channel fields updates it.
     */
    public interface IValidateViewingHistoryCallBack {
        boolean onCallBack(ViewingHistoryInfo info, int no, long watchTime);
    }

    /**
     * Cached COUNT(*) of the table, refreshed by _updateTotal and incremented by _doInsert when a
     * new id is inserted.
     */
    int _totalCount;

    ListenerHelper _updateListeners = new ListenerHelper();
    public static class ChangedViewingHistoryItems extends ChangedDataSet<String, ViewingHistoryItem> {
    }
    public static class ChangedViewingHistoryItem extends ChangedData<String, ViewingHistoryItem> {
        public ChangedViewingHistoryItem(String k, int t, ViewingHistoryItem v) {
            super(k, t, v);
        }
    }
    ListenerHelper1<ChangedViewingHistoryItems> _changedListeners = new ListenerHelper1<>();
    /**
     * Per-id changes collected while a transaction is open; swapped for a fresh set before
     * listeners are called, so listeners get a set that is no longer written to.
     */
    ChangedViewingHistoryItems _changedHistory = new ChangedViewingHistoryItems();
    ListenerHelper1<Integer> _itemUpdateListeners;
    String _customerId;
    ResetableTime _rt;
    SQLiteDatabase _db;
    /**
     * 0 means no transaction; 1 means one is open with nothing changed; each change inside it adds
     * 1, so commit notifies only when the value is above 1.
     */
    int _transaction;
    String _collectedRoot;
    /**
     * -1 when the cache is empty; otherwise the database row of _viewings.get(0).
     */
    int _viewBaseRow;
    /**
     * True only during resetViewHistory, so its bulk inserts record no per-item change events.
     */
    boolean _reseting;

    String _insertStmt;
    String _updateStmt;
    String _validateStmt;
    String _validateDeleteStmt;
    String _validateUpdateStmt;
    /**
     * A cache load reads this many rows, starting two pages (2 × CACHE_PAGE_SIZE = 160 rows)
     * before the requested position.
     */
    static final int CACHE_SIZE = 320;
    static final int CACHE_PAGE_SIZE = 80;

    /**
     * Only creates the "<collected_root>/history" folder, throwing if it cannot; the database file
     * opens later, when start is given a customer id.
     */
    public ViewingHistoryManager(String collected_root, ResetableTime rt) {
        _customerId = "";
        _itemUpdateListeners = new ListenerHelper1<>();
        _viewings = new ArrayList<>();
        _viewingsById = new HashMap<>();
        _rt = rt;
        String root = collected_root + "/" + "history";
        if(!FS.mkdirs(root)) {
            throw new RuntimeException("Can't make history root");
        }
        _collectedRoot = root;
    }

    /**
     * Closes any open connection, resets cache, count and transaction state, then opens
     * "<root>/<customerId>_history.db". If opening throws, it deletes the file and retries. With
     * force the second failure propagates; without it _dbBad is set and _db stays null. Does
     * nothing while no customer is set.
     */
    void _rebuildDB(boolean force) {
        if(_customerId.equals(""))
            return;
        if(_db != null) {
            try {
                _db.close();
            } catch (Throwable t) {
            }
            _db = null;
        }

        // The old connection is closed, so any transaction counted here no longer exists.
        _transaction = 0;
        _viewBaseRow = -1;
        _lastIdRecord = null;
        _viewings.clear();
        _viewingsById.clear();
        _totalCount = 0;
        _dbBad = false;
        String filePath = _collectedRoot + "/" + _customerId + "_" + "history.db";
        try {
            _db = SQLiteDatabase.openOrCreateDatabase(filePath, null, this);
        } catch (Throwable t) {
            FS.removeFile(filePath);
            if(force) {
                _db = SQLiteDatabase.openOrCreateDatabase(filePath, null, this);
            } else {
                try {
                    _db = SQLiteDatabase.openOrCreateDatabase(filePath, null, this);
                } catch (Throwable ct) {
                    _dbBad = true;
                    return;
                }
            }
        }


        // id is the primary key, so each id has at most one row; _doInsert relies on this when it
        // chooses between update and insert.
        _db.execSQL("CREATE TABLE IF NOT EXISTS history(id varchar(32) PRIMARY KEY, name TEXT, `channelId` varchar(32) NULL, channelName TEXT NULL, pos INT, duration INT, ended BOOLEAN, `no` INT, watchTime BIGINT KEY);");

        _updateTotal();

        // The parameter order of these two statements matches the values arrays built in
        // _doInsert: id comes first for insert and last for update.
        _insertStmt = "INSERT INTO history(id, name, channelId, channelName, pos, duration, ended, no, watchTime) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?);";
        _updateStmt = "UPDATE history SET name=?, channelId=?, channelName=?, pos=?, duration=?, ended=?, no=?, watchTime=? WHERE id=?;";
        _validateStmt = "SELECT id, name, channelId, channelName, no, watchTime FROM history ORDER BY watchTime DESC";
        _validateUpdateStmt = "UPDATE history SET name=?, channelId=?, channelName=? WHERE id=?";
        _validateDeleteStmt = "DELETE FROM history WHERE id=?";
    }

    /**
     * On a query error the exception is printed and _totalCount keeps its previous value.
     */
    void _updateTotal() {
        Cursor c = null;
        try {
            c = _db.rawQuery("SELECT COUNT(*) FROM history", null);
            if(c.moveToFirst()) {
                _totalCount = c.getInt(0);
            } else {
                _totalCount = 0;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if(c != null) {
                try {
                    c.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only if a connection exists after a possible rebuild; callers skip their work
     * when it returns false.
     */
    boolean _checkDB() {
        if(_dbBad || _db == null)
            _rebuildDB(false);
        return(_db != null);
    }

    public void destroy() {
        if(_db != null) {
            try {
                _db.close();
            } catch (Throwable t) {
            }
            _db = null;
        }
        _updateListeners.removeHandler(-1);
        _itemUpdateListeners.removeHandler(-1);
        _changedListeners.removeHandler(-1);
    }

    /**
     * Does nothing for an unchanged id. An empty id closes the database and notifies listeners;
     * any other id reopens the database for that customer.
     */
    public void start(String customerId) {
        if(customerId.equals(_customerId))
            return;
        _customerId = customerId;
        if(_customerId.isEmpty()) {
            _unload();
        } else {
            _load();
        }
    }

    /**
     * Calls while a transaction is open are ignored, so there is only ever one SQLite transaction,
     * ended by one commit.
     */
    public void beginTransaction() {
        if(!_checkDB())
            return;
        if(_transaction != 0)
            return;
        _db.beginTransaction();
        _transaction = 1;

        Log.v(getClass().getSimpleName(), "beginTransaction");
    }

    /**
     * Ends the transaction as successful and recounts rows. Example: beginTransaction sets 1 and
     * two _doInsert calls raise it to 3, so commit fires update listeners once and passes both
     * changed items together. At 1, pending changes are discarded.
     */
    public void commit() {
        if(!_checkDB())
            return;
        if(_transaction == 0)
            return;
        try {
            _db.setTransactionSuccessful();
        } finally {
            _db.endTransaction();
        }
        _updateTotal();
        if(_transaction > 1) {
            // Reset before listeners run, so writes made by a listener notify at once instead of
            // waiting for a commit.
            _transaction = 0;
            _updateListeners.call();

            if(!_changedHistory.isEmpty()) {
                ChangedViewingHistoryItems items = _changedHistory;
                _changedHistory = new ChangedViewingHistoryItems();
                _changedListeners.call(items);
            }
        } else {
            _changedHistory.clear();
            _transaction = 0;
        }

        Log.v(getClass().getSimpleName(), "commit: " + _transaction);
    }


    /**
     * If the id is cached and the window starts at row 0, the entry moves to the front, because
     * its new watchTime is the newest. Otherwise the cache is dropped. In both cases _doInsert
     * writes the row with wt 0, which means the current time.
     */
    public void addViewingHistory(String id, String name, String channelId, String channelName, int pos, int duration, boolean ended, int no) {
        if(!_checkDB())
            return;
        ViewingHistory history = _getFromCache(id);
        if (history == null || _viewBaseRow != 0) {
            _invalidateCache();
            _doInsert(id, name, channelId, channelName, pos, duration, ended, no, 0);
        } else {
            _updateInCache(history, id, name, channelId, channelName, pos, duration, ended, no);
            _doInsert(id, name, channelId, channelName, pos, duration, ended, no, 0);
        }
    }

    /**
     * A cached entry is removed from the window, and each later entry's _index drops by one to
     * stay aligned with database rows. Example: base 80 and _index 83 give list slot 3; entries
     * from slot 4 onward shift down.
     */
    public void removeViewingHistory(String id) {
        if(!_checkDB())
            return;
        ViewingHistory history = _viewingsById.get(id);
        if(history == null) {
            _invalidateCache();
            _doDelete(id);
        } else {
            _viewingsById.remove(history.getId());
            int index = history._index - _viewBaseRow;
            for (int i = index + 1; i < _viewings.size(); i++) {
                _viewings.get(i)._index--;
            }
            _viewings.remove(index);
            if(!_viewings.isEmpty()) {
                _viewBaseRow = _viewings.get(0)._index;
            } else {
                _viewBaseRow = -1;
            }
            _doDelete(id);
        }
    }

    /**
     * Removes every row without recording changed-item events; only update listeners are notified,
     * either now or at commit.
     */
    public void clearViewingHistory() {
        if(!_checkDB())
            return;
        _invalidateCache();
        _db.execSQL("DELETE FROM history");
        _totalCount = 0;

        if(_transaction == 0)
            _updateListeners.call();
        else
            _transaction++;
    }

    public int getViewingHistoryCount() {
        return _totalCount;
    }

    /**
     * Loads a window around pos when pos is not cached. Returns null for pos outside
     * 0.._totalCount-1 or when the load returned no rows.
     */
    public ViewingHistory getViewingHistory(int pos) {
        if(!_checkDB())
            return null;
        if(pos < 0 || pos >= _totalCount)
            return null;
        _ensureIndexInCache(pos);
        if(_viewBaseRow == -1 || pos < _viewBaseRow || pos >= _viewBaseRow + _viewings.size()) {
            return null;
        }
        return _viewings.get(pos - _viewBaseRow);
    }

    /**
     * A row found by query is not added to the cache, so it gets index -1.
     */
    public ViewingHistory getViewingHistory(String id) {
        if(!_checkDB())
            return null;
        ViewingHistory history = _viewingsById.get(id);
        if(history != null)
            return history;
        String[] values = new String[1];
        values[0] = id;
        Cursor c = _db.rawQuery("SELECT id, name, channelId, channelName, pos, duration, ended, `no`, watchTime FROM history WHERE id=?", values);
        try {
            if (c.moveToFirst()) {
                history = new ViewingHistory(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getInt(6)!=0, c.getInt(7), c.getLong(8), -1);
                _lastIdRecord = history;
                return history;
            }
            return null;
        } finally {
            c.close();
        }
    }

    public int addViewingHistoryUpdateListener(IListener lis) {
        return _updateListeners.addHandler(lis);
    }

    public void removeViewingHistoryUpdateListener(int id) {
        _updateListeners.removeHandler(id);
    }

    public int addViewingHistoryItemUpdateListener(IListener1<Integer> lis) {
        return _itemUpdateListeners.addHandler(lis);
    }

    public void removeViewingHistoryItemUpdateListener(int id) {
        _itemUpdateListeners.removeHandler(id);
    }

    /**
     * Walks all rows newest first, letting the callback rewrite each one. It opens its own
     * transaction if none is open. Any exception inside the scan ends the scan silently. Edits
     * made here are not recorded as changed-item events.
     */
    public void revalidateViewingHistory(IValidateViewingHistoryCallBack callBack) {
        if(!_checkDB())
            return;
        boolean inTransaction =  (_transaction != 0);
        if(!inTransaction)
            beginTransaction();
        Cursor c = null;
        boolean invalidated = false;
        try {
            c = _db.rawQuery(_validateStmt, null);
            // Empty table: end the transaction opened here, if any, and return.
            if (!c.moveToFirst()) {
                if(!inTransaction)
                    commit();
                return;
            }

            do {
                String osId = c.getString(0);
                String osName = c.getString(1);
                String osChannelId = c.getString(2);
                String osChannelName = c.getString(3);
                ViewingHistoryInfo info = new ViewingHistoryInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3));
                boolean next = callBack.onCallBack(info, c.getInt(4), c.getLong(5));
                // Only an id the callback emptied counts as a deletion; changing the id to another
                // value is ignored.
                if(!info.id.equals(osId) && info.id.isEmpty()) {
                    String[] values = new String[1];
                    values[0] = osId;
                    Cursor cc = null;
                    try {
                        // Android's rawQuery does not run the statement until the cursor is
                        // stepped, so the moveToFirst below is what performs the delete.
                        cc = _db.rawQuery(_validateDeleteStmt, values);
                        cc.moveToFirst();
                        invalidated = true;
                    } finally {
                        if(cc != null)
                            cc.close();
                    }
                } else {
                    if (!TextUtils.equals(osName, info.name) || !TextUtils.equals(osChannelId, info.channelId) || !TextUtils.equals(osChannelName, info.channelName)) {
                        String[] values = new String[4];
                        values[0] = info.name;
                        values[1] = info.channelId;
                        values[2] = info.channelName;
                        values[3] = osId;
                        _db.execSQL(_validateUpdateStmt, values);
                        invalidated = true;
                    }
                }
                if(!next) {
                    break;
                }
            } while (c.moveToNext());
        } catch (Throwable t) {
        } finally {
            if(c != null) {
                try {
                    c.close();
                } catch (Throwable t) {
                }
            }
        }
        // With edits, _transaction is incremented so the commit (this one or the caller's)
        // notifies update listeners, and the cache is dropped because rows may be gone.
        if(!invalidated) {
            if (!inTransaction) {
                commit();
            }
        } else {
            _transaction++;
            _invalidateCache();
            _updateTotal();
            if(!inTransaction) {
                commit();
            }
        }
    }

    /**
     * Replaces all rows with items, keeping their watchTime, although 0 becomes the current time
     * in _doInsert. Outside a transaction, _doInsert notifies update listeners for each item and
     * this method notifies once more.
     */
    public void resetViewHistory(List<ViewingHistoryItem> items) {
        if(!_checkDB())
            return;
        _reseting = true;
        _invalidateCache();
        _db.execSQL("DELETE FROM history");
        _totalCount = 0;

        Log.v(getClass().getSimpleName(), "resetting history: " + items.size());
        for (ViewingHistoryItem item : items) {
            _doInsert(item.id, item.name, item.channelId, item.channelName, item.pos, item.duration, item.ended, item.no, item.watchTime);
        }
        if(_transaction == 0) {
            _updateListeners.call();
        } else {
            _transaction++;
        }
        _reseting = false;
    }

    public int addHistoryChangedListener(IListener1<ChangedViewingHistoryItems> lis) {
        return _changedListeners.addHandler(lis);
    }

    public void removeHistoryChangedListener(int id) {
        _changedListeners.removeHandler(id);
    }

    /**
     * lt uses the same units as watchTime, seconds from _rt.getTime()/1000. Records no
     * changed-item events.
     */
    public void removeWatchTimeLessThan(long lt) {
        if(!_checkDB())
            return;
        String[] values = new String[1];
        values[0] = new Long(lt).toString();
        _db.execSQL("DELETE FROM history WHERE watchTime < ?", values);
        _updateTotal();
        _invalidateCache();
        if(_transaction == 0) {
            _updateListeners.call();
        } else {
            _transaction++;
        }
    }



    ViewingHistory _getFromCache(String id) {
        return _viewingsById.get(id);
    }

    /**
     * Valid only when _viewBaseRow is 0, because _index is then also the list slot. Example: an
     * entry at 3 leaves the entries at 0..2 renumbered 1..3, and it moves to slot 0 with index 0.
     * watchTime is set in seconds, matching _doInsert.
     */
    void _updateInCache(ViewingHistory history, String id, String name, String channelId, String channelName, int pos, int duration, boolean ended, int no) {
        history._name = name;
        history._channelId = channelId;
        history._channelName = channelName;
        history._ended = ended;
        history._pos = pos;
        history._duration = duration;
        history._no = no;
        history._watchTime = _rt.getTime()/1000;
        for(int i = history._index -1; i >= 0; i--) {
            _viewings.get(i)._index++;
        }
        if(history._index != _viewBaseRow) {
            _viewings.remove(history._index);
            _viewings.add(0, history);
            history._index = _viewBaseRow;
        }

    }

    /**
     * Updates the row if the id exists and inserts it otherwise, with wt 0 meaning now in seconds.
     * _totalCount grows only on insert. The change is recorded and passed on at once, or it raises
     * _transaction for commit.
     */
    void _doInsert(String id, String name, String channelId, String channelName, int pos, int duration, boolean ended, int no, long wt) {
        if(!_checkDB())
            return;
        String[] values = new String[9];
        String[] queryValues = new String[1];
        queryValues[0] = id;

        Cursor c = _db.rawQuery("SELECT COUNT(*) FROM history WHERE id=?", queryValues);
        // COUNT(*) always returns a row, so this early return only covers a cursor that cannot be
        // positioned.
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        if(wt == 0)
            wt = _rt.getTime() / 1000;
        int count = c.getInt(0);
        c.close();
        if(count == 0) {
            values[0] = id;
            values[1] = name;
            values[2] = channelId;
            values[3] = channelName;
            values[4] = new Integer(pos).toString();
            values[5] = new Integer(duration).toString();
            values[6] = ended?"1":"0";
            values[7] = new Integer(no).toString();
            values[8] = new Long(wt).toString();
            _totalCount++;
            _db.execSQL(_insertStmt, values);
        } else {
            values[0] = name;
            values[1] = channelId;
            values[2] = channelName;
            values[3] = new Integer(pos).toString();
            values[4] = new Integer(duration).toString();
            values[5] = ended?"1":"0";
            values[6] = new Integer(no).toString();
            values[7] = new Long(wt).toString();
            values[8] = id;
            _db.execSQL(_updateStmt, values);
        }
        if(!_reseting) {
            ViewingHistoryItem item = new ViewingHistoryItem();
            item.id = id;
            item.channelId = channelId;
            item.channelName = channelName;
            item.duration = duration;
            item.ended = ended;
            item.name = name;
            item.no = no;
            item.pos = pos;
            item.watchTime = wt;
            Log.v(getClass().getSimpleName(), "update play history: _transaction="+_transaction+"," + item);
            _changedHistory.put(new ChangedViewingHistoryItem(id, ChangedData.changedTypeUpdate, item));
            if(_transaction == 0) {
                Log.v(getClass().getSimpleName(), "update play history2: " + item);
                ChangedViewingHistoryItems items = _changedHistory;
                _changedHistory = new ChangedViewingHistoryItems();
                _changedListeners.call(items);
            }
        }
        if(_transaction == 0)
            _updateListeners.call();
        else
            _transaction++;
    }

    /**
     * The next position lookup reloads from the database.
     */
    void _invalidateCache() {
        _viewingsById.clear();
        _viewings.clear();
        _viewBaseRow = -1;
    }

    /**
     * Records a delete event even when no row had that id, and recounts from the table instead of
     * decrementing.
     */
    boolean _doDelete(String id) {
        if(!_checkDB())
            return false;
        String[] values = new String[1];
        values[0] = id;
        _db.execSQL("DELETE FROM history WHERE id=?", values);
        _updateTotal();
        if(_transaction == 0)
            _updateListeners.call();
        else
            _transaction++;
        ViewingHistoryItem item = new ViewingHistoryItem();
        item.id = id;
        _changedHistory.put(new ChangedViewingHistoryItem(item.id, ChangedData.changedTypeDelete, item));
        if(_transaction == 0) {
            ChangedViewingHistoryItems items = _changedHistory;
            _changedHistory = new ChangedViewingHistoryItems();
            _changedListeners.call(items);
        }
        return true;
    }

    /**
     * Loads CACHE_SIZE rows starting 160 before pos, clamped at 0. Example: pos 500 loads rows
     * 340..659; pos 100 loads 0..319. On an error the cache stays empty, so getViewingHistory
     * returns null.
     */
    void _ensureIndexInCache(int pos) {
        if(!_checkDB())
            return;
        if(_viewBaseRow != -1 && pos >= _viewBaseRow && pos < _viewBaseRow + _viewings.size())
            return;

        _invalidateCache();
        int s;

        int pageIndex = pos % CACHE_PAGE_SIZE;

        int idx = pos - CACHE_PAGE_SIZE * 2;
        s = (idx < 0)?0:idx;

        String[] values = new String[2];
        values[0] = new Integer(CACHE_SIZE).toString();
        values[1] = new Integer(s).toString();
        Cursor c = null;
        try {
            c = _db.rawQuery("SELECT id, name, channelId, channelName, pos, duration, ended, `no`, watchTime FROM history ORDER BY watchTime DESC LIMIT ? OFFSET ?", values);
            if (c.moveToFirst()) {
                _viewBaseRow = s;
                int i = s;
                do {
                    ViewingHistory history = new ViewingHistory(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getInt(6)!=0, c.getInt(7), c.getLong(8), i++);
                    _viewings.add(history);
                    _viewingsById.put(history.getId(), history);
                } while (c.moveToNext());

            }
        } catch (Throwable t) {
            t.printStackTrace();
            _invalidateCache();
        } finally {
            if(c != null) {
                try {
                    c.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills vhi from the row with this id. Returns false when no row exists or the query throws.
     * It does not call _checkDB, so _db must already be open.
     */
    boolean _getOne(String id, ViewingHistoryItem vhi) {
        String[] queryValues = new String[1];
        queryValues[0] = id;

        Cursor c = null;

        try {
            c = _db.rawQuery("SELECT id, name, channelId, channelName, pos, duration, ended, `no`, watchTime FROM history WHERE id=?", queryValues);
            if (!c.moveToFirst()) {
                return false;
            }

            vhi.id = c.getString(0);
            vhi.name = c.getString(1);
            vhi.channelId = c.getString(2);
            vhi.channelName = c.getString(3);
            vhi.pos = c.getInt(4);
            vhi.duration = c.getInt(5);
            vhi.ended = (c.getInt(6) != 0);
            vhi.no = c.getInt(7);
            vhi.watchTime = c.getLong(8);

        } catch (Throwable t) {
            return false;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable ct) {
                }
            }
        }
        return true;
    }

    /**
     * Closes any previous customer's database before opening the current one, then notifies update
     * listeners so the list is read again.
     */
    void _load() {
        if(_customerId.isEmpty())
            return;
        _unload();
        _rebuildDB(false);
        _updateListeners.call();
    }

    /**
     * Notifies update listeners even when no database was open, so views show an empty list.
     */
    void _unload() {
        _invalidateCache();
        _totalCount = 0;
        if(_db != null) {
            try {
                _db.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            _db = null;
        }
        _updateListeners.call();
    }

    /**
     * Only sets a flag; the next _checkDB reopens the file, and deletes it only if that reopen
     * throws.
     */
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        _dbBad = true;
    }

}
