/*
 * Keeps one customer's favourite programs and reserved programs in memory, saves each list as a
 * JSON array file under a per-customer path, and passes reservations that are about to start to
 * notify listeners. Nothing is loaded or written until start receives a non-empty customer id.
 * Adding, clearing and revalidating return early while that id is empty. Favourites live in a
 * head-first list, whose _index fields mirror list positions, plus an id map; reservations live in
 * a list plus a time-ordered multimap. Mutations call _savePrograms or _saveReserved, which inside
 * a begun transaction only count pending saves so that the matching commit writes once. A
 * 10-second timer and large clock jumps drive _doScanNotify, which reports at most one due
 * reservation per scan.
 */
package b00li.tv;

import android.util.Pair;

import b00li.listener.IListener;
import b00li.listener.IListener1;
import b00li.listener.ListenerHelper;
import b00li.listener.ListenerHelper1;
import b00li.util.FS;
import b00li.util.ResetableTime;
import b00li.util.Timer;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectedProgramManager {
	/**
	 * A change record keyed by program id, holding one of ChangedData's action codes and an item
	 * snapshot; ChangedPrograms collects them so they can be delivered as one batch.
	 */
	public static class ChangedProgram extends ChangedData<String, FavoriteProgramItem> {
		public ChangedProgram(String key, int act, FavoriteProgramItem data) {
			super(key, act, data);
		}

	}

	public static class ChangedPrograms extends ChangedDataSet<String, FavoriteProgramItem> {

	}

	/**
	 * A mutable copy handed to IFavorProgramCallBack; after the call, the revalidate adapters
	 * compare its fields with the stored program to find the edits.
	 */
	public static class FavorProgramInfo {
		public String id;
		public String name;
		public String channelId;
		public String channelName;

		public FavorProgramInfo(String id, String name, String chId,
				String chName) {
			this.id = id;
			this.name = name;
			this.channelId = chId;
			this.channelName = chName;
		}
	}

	/**
	 * For a favourite, an id returned empty deletes it; for a reservation, a name returned empty
	 * deletes it. Returning false stops the walk after the current item.
	 */
	public static interface IFavorProgramCallBack {
		/*
		 * info:out params-id,name,channelId,channelName in params-programtime
		 * return true to continue,false to break;
		 */
		boolean onCallBack(FavorProgramInfo info, long programTime);
	}

	/**
	 * Creates the collected directory under roamingPath and throws RuntimeException when FS.mkdirs
	 * reports failure, so a manager never exists without _collectedRoot. The clock listener
	 * registered here stays attached until destroy, and the timer is started by startNotify.
	 */
	public CollectedProgramManager(String roamingPath, ResetableTime rt) {
		
		String path = roamingPath + "/collected";
		if (FS.mkdirs(path))
			_collectedRoot = path;
		else
			throw new RuntimeException("Can't make collected root");
		// load all collected
		_loadPrograms();
		_loadReserved();
		_rt = rt;
		_timeChangedHandle = _rt.addTimeResetListener(new IListener1<Long>() {

			@Override
			public void onListen(Long delta) {
				// react only to jumps over 30s, or the first update
				if (Math.abs(delta) > 30000 || _firstTimeUpdate) {
					_firstTimeUpdate = false;
					// A clock reset counts only when the magnitude of delta exceeds 30000: a delta
					// of -45000 triggers a scan, while 20000 does not.
					_handleTimeChanged();
				}
			}

		});

		// Each timeout runs _doScanNotify, which reports at most one due reservation, so several
		// due at once are reported over successive ticks.
		_notifyTimer = new Timer() {
			protected void onTimeout() {
				_doScanNotify();
			}
		};
		_notifyTimer.setInterval(10000);//10s
	}

	/**
	 * Divides the reset-aware clock time by 1000 with truncation, so 1234567 gives 1234;
	 * _doScanNotify uses the same seconds value against program times.
	 */
	public long getCurrentTime() {
		return this._rt.getTime() / 1000;
	}

	/**
	 * Opens a flat, non-nesting transaction: the counter goes from 0 to 1, a second begin is
	 * ignored, and so the first commit ends it. Callers that may already be inside one check
	 * inProgramsTransaction first, as the revalidate methods do.
	 */
	public void beginProgramsTransaction() {
		if (_programsTransaction != 0)
			return;
		_programsTransaction = 1;
	}

	public boolean inProgramsTransaction() {
		return _programsTransaction != 0;
	}

	/**
	 * Delivers the queued favourite changes to the changed listeners as one set (suppressed while
	 * resetting). It then writes the file only if a save was requested meanwhile, i.e. the counter
	 * reached 2. The counter is zeroed before _savePrograms so that the call writes instead of
	 * counting again.
	 */
	public void commitProgramsTransaction() {
		if (_programsTransaction == 0)
			return;

		if (!_changedPrograms.isEmpty()) {
			ChangedPrograms cu = _changedPrograms;
			_changedPrograms = new ChangedPrograms();

			if (!_reseting)
				_changedListeners.call(cu);
		}

		if (_programsTransaction < 2) {
			_programsTransaction = 0;
			return;
		}

		_programsTransaction = 0;
		_savePrograms();
	}

	/**
	 * A null id is treated as empty and an unchanged id does nothing. An empty id clears both
	 * pools in memory but leaves the files on disk; a new id unloads, then reads that customer's
	 * two files.
	 */
	public void start(String customerId) {
		if (customerId == null)
			customerId = "";
		if (customerId.equals(_customerId))
			return;

		_customerId = customerId;
		if (_customerId.isEmpty()) {
			_unload();
		} else {
			_load();
		}
	}

	/**
	 * Uses the same counting scheme as the programs transaction, but its commit has no change set
	 * to flush; it only writes when a save was requested.
	 */
	public void beginReservedTransaction() {
		if (_reservedTransaction != 0)
			return;
		_reservedTransaction = 1;
	}

	public boolean inReservedTransaction() {
		return _reservedTransaction != 0;
	}

	public void commitReservedTransaction() {
		if (_reservedTransaction == 0)
			return;
		if (_reservedTransaction < 2) {
			_reservedTransaction = 0;
			return;
		}

		_reservedTransaction = 0;
		_saveReserved();
	}

	/**
	 * Upserts a favourite. An existing id is updated field by field, and is reported and saved
	 * only when something differed; a new id goes to the head of the list. The comparisons call
	 * equals on the stored fields, so those must not be null.
	 */
	public void addFavorProgram(String id, String name, String channelId,
			String channelName, long programTime) {
		// check customer id
		if (_customerId.isEmpty())
			return;

		// already present: update fields in place
		FavoriteProgram prg = _programsById.get(id);
		if (prg != null) {
			boolean dirty = false;

			if (!prg._channelId.equals(channelId)) {
				prg._channelId = channelId;
				dirty = true;
			}
			if (!prg._channelName.equals(channelName)) {
				prg._channelName = channelName;
				dirty = true;
			}
			if (!prg._name.equals(name)) {
				prg._name = name;
				dirty = true;
			}
			if (prg._programTime != programTime) {
				prg._programTime = programTime;
				dirty = true;
			}

			if (!dirty)
				return;
			_sendPgmChanged(prg);
			_savePrograms();
			return;
		}

		// A new program starts at index 0 and every existing one shifts up by one, which keeps
		// _index equal to list position: [A0,B1] becomes [N0,A1,B2].
		prg = new FavoriteProgram(this, id, name, channelId, channelName,
				programTime, 0, false);

		// inc all index
		for (int i = 0; i < _programs.size(); i++) {
			_programs.get(i)._index++;// no direct call to setIndex
		}

		// add to head
		if (_programs.size() != 0)
			_programs.add(0, prg);
		else
			_programs.add(prg);

		// add to map
		_programsById.put(id, prg);
		_sendPgmInsert(prg);
		_savePrograms();
	}

	/**
	 * Relies on the _index invariant to turn the id into a list position; unknown ids are ignored.
	 */
	public void removeFavorProgram(String id) {
		FavoriteProgram prg = _programsById.get(id);
		if (prg == null)
			return;

		// call remove by index
		removeFavorProgram(prg.getIndex());
	}

	/**
	 * Out-of-range indexes are ignored. The delete event is queued before the item is removed and
	 * dropped, so its snapshot still holds the item's data. Later items shift down: removing 1
	 * from [A0,B1,C2] leaves [A0,C1].
	 */
	public void removeFavorProgram(int index) {
		if (index < 0 || index >= _programs.size())
			return;
		// remove map
		FavoriteProgram prg = _programs.get(index);

		_programsById.remove(prg.getId());

		_sendPgmDelete(prg);
		// update index,from current+1 to last
		for (int i = index + 1; i < _programs.size(); i++) {
			FavoriteProgram p = _programs.get(i);
			p._index--;// inner
		}
		// remove it
		_programs.remove(index);

		// free data
		prg.drop();

		_savePrograms();
	}

	/**
	 * Emits one delete event per program (batched only if a transaction is open) and drops each
	 * program before emptying the list and the id map.
	 */
	public void clearFavorProgram() {
		if (_customerId.isEmpty())
			return;
		if (_programs.isEmpty())
			return;
		// drop
		for (int i = 0; i < _programs.size(); i++) {
			FavoriteProgram prg = _programs.get(i);
			_sendPgmDelete(prg);
			prg.drop();
		}

		_programs.clear();
		_programsById.clear();

		_savePrograms();
	}

	public int getFavorProgramCount() {
		return _programs.size();
	}

	public FavoriteProgram getFavorProgram(int index) {
		// out of range
		if (index < 0 || index >= _programs.size())
			return null;

		return _programs.get(index);
	}

	public FavoriteProgram getFavorProgram(String programId) {
		return _programsById.get(programId);
	}

	public int addFavorProgramUpdateListener(IListener l) {
		return _programsUpdateListeners.addHandler(l);
	}

	public void removeFavorProgramUpdateListener(int handle) {
		_programsUpdateListeners.removeHandler(handle);
	}

	/**
	 * Adds a reservation at the head of the list, shifting indexes the same way as favourites. It
	 * does nothing if a reservation already exists at that program time on a matching channel id
	 * or channel name. No change events are sent; only the reserved update listeners fire, through
	 * _saveReserved.
	 */
	public void addReservedProgram(String id, String channelId,
			String channelName, long programTime) {
		if (_customerId.isEmpty())
			return;

		if (findReservedProgram(channelId, channelName, id, programTime) != null)
			return;

		ReservedProgram prg = new ReservedProgram(this, id, channelId,
				channelName, programTime, 0);

		// inc all index
		for (int i = 0; i < _reserved.size(); i++) {
			_reserved.get(i)._index++;// no direct call to setIndex
		}

		// add to head
		if (_reserved.isEmpty()) {
			_reserved.add(prg);
		} else
			_reserved.add(0, prg);

		_reservedByTime.put(programTime, prg);
		_saveReserved();
	}

	public void removeReservedProgram(int index) {
		// check index
		if (index < 0 || index >= _reserved.size())
			return;

		// remove map
		ReservedProgram prg = _reserved.get(index);

		// Removes just this key-value pair, so other reservations at the same time stay indexed.
		_reservedByTime.remove(prg.getProgramTime(), prg);
		// update index,from current+1 to last
		for (int i = index + 1; i < _reserved.size(); i++) {
			ReservedProgram p = _reserved.get(i);
			p._index--;// inner
		}
		// remove it
		_reserved.remove(index);

		// free data
		prg.drop();

		_saveReserved();
	}

	/**
	 * Drops every reservation and empties the list and all three indexes, then saves the now-empty
	 * array.
	 */
	public void clearReservedProgram() {
		if (_customerId.isEmpty())
			return;

		if (_reserved.isEmpty())
			return;

		for (int i = 0; i < _reserved.size(); i++) {
			ReservedProgram prg = _reserved.get(i);
			prg.drop();
		}

		_reservedByChannelName.clear();
		_reservedByChannelId.clear();
		_reservedByTime.clear();
		_reserved.clear();

		_saveReserved();
	}

	public int getReservedProgramCount() {
		return _reserved.size();
	}

	public ReservedProgram getReservedProgram(int index) {
		if (!(index >= 0 && index < _reserved.size()))
			return null;
		return _reserved.get(index);
	}

	/**
	 * Looks only at reservations stored under exactly programTime. Each scores 10 for a matching
	 * channel id plus 5 for a matching channel name, and score 0 is skipped. The highest score
	 * wins; on a tie, the strict comparison keeps the first one in the bucket's value order.
	 * Example: A matches the name only (5) and B matches the id only (10), so B is returned. An
	 * unknown time gives an empty bucket and null.
	 */
	public ReservedProgram findReservedProgram(String channelId,
			String channelName, String programId, long programTime) {
		ArrayList<Pair<Integer, ReservedProgram>> matches = new ArrayList<Pair<Integer, ReservedProgram>>();
		Collection<ReservedProgram> call = _reservedByTime.get(programTime);
		Iterator<ReservedProgram> it = call.iterator();
		while (it.hasNext()) {
			int i = 0;
			ReservedProgram prg = it.next();
			if (prg.getChannelId().equals(channelId))
				i += 10;
			if (prg.getChannelName().equals(channelName))
				i += 5;
			if (i > 0)
				matches.add(new Pair<Integer, ReservedProgram>(i, prg));
		}

		if (!matches.isEmpty()) {
			ReservedProgram p = null;
			int i = -1;
			for (int j = 0; j < matches.size(); j++) {
				if (p == null) {
					i = matches.get(j).first;
					p = matches.get(j).second;
					continue;
				}

				if (matches.get(j).first > i) {
					i = matches.get(j).first;
					p = matches.get(j).second;
				}
			}
			return p;
		}
		return null;
	}

	public int addReservedProgramUpdateListener(IListener l) {
		return _reservedUpdateListeners.addHandler(l);
	}

	public void removeReservedProgramUpdateListener(int handle) {
		_reservedUpdateListeners.removeHandler(handle);
	}

	/**
	 * Starts the periodic scan; scans triggered by clock jumps also run only while this timer is
	 * active.
	 */
	public void startNotify() {
		_notifyTimer.start();
	}

	public void stopNotify() {
		_notifyTimer.stop();
	}

	public int addReservedProgramNotifyListener(IListener1<ReservedProgram> l) {
		return _notifyListeners.addHandler(l);
	}

	public void removeReservedProgramNotifyListener(int handle) {
		_notifyListeners.removeHandler(handle);
	}

	/**
	 * Stops the scan timer and detaches the clock listener. Setting the handle to -1 stops a
	 * repeated destroy from removing the listener twice.
	 */
	public void destroy() {
		// clear listeners
		stopNotify();
		_notifyListeners.removeHandler(-1);
		_reservedUpdateListeners.removeHandler(-1);
		_programsUpdateListeners.removeHandler(-1);

		if (_timeChangedHandle != -1) {
			_rt.removeTimeResetListener(_timeChangedHandle);
			_timeChangedHandle = -1;
		}
	}

	/**
	 * Adapts a caller's IFavorProgramCallBack to favourites: the callback edits a FavorProgramInfo
	 * copy, and modify writes the differences back. con records the callback's continue answer,
	 * and changed records whether anything needs saving.
	 */
	private static class FavorProgramsCallback {
		FavorProgramsCallback(IFavorProgramCallBack cb, CollectedProgramManager owner) {
			this.cb = cb;
			this.owner = owner;
		}

		boolean changed = false;
		IFavorProgramCallBack cb;
		boolean con = true;
		CollectedProgramManager owner;

		/*
		 * Modify data and return if current program deleted
		 */
		boolean modify(FavoriteProgram data) {
			// send
			FavorProgramInfo pi = new FavorProgramInfo(data.getId(), data.getName(),
					data.getChannelId(), data.getChannelName());
			con = cb.onCallBack(pi, data._programTime);

			// check program id,if empty,means we need delete
			if (!pi.id.equals(data.getId())) {
				// An id cleared by the callback deletes the favourite; returning true tells the
				// full-list loop that the list shrank underneath it.
				if (pi.id.isEmpty()) {
					// delete current
					owner.removeFavorProgram(data.getIndex());
					this.changed = true;
					return true;
				}

				// if already have item same id,ignore
				if (!owner._programsById.containsKey(pi.id)) {
					// replace map id and assign id
					owner._programsById.remove(data.getId());
					data._id = pi.id;
					owner._programsById.put(pi.id, data);
					this.changed = true;
				}
			}

			if (!pi.name.equals(data._name)) {
				data._name = pi.name;
				changed = true;
			}

			if (!pi.channelId.equals(data._channelId)) {
				data._updateChannelId(pi.channelId);
				changed = true;
			}

			if (!pi.channelName.equals(data._channelName)) {
				data._updateChannelName(pi.channelName);
				changed = true;
			}
			return false;
		}
	}

	/**
	 * The same adapter for reservations, except that an empty name means delete and an id can only
	 * be filled in, never changed. It tracks both pools because filling in an id also creates a
	 * favourite.
	 */
	private static class ReservedProgramsCallback {
		ReservedProgramsCallback(IFavorProgramCallBack cb, CollectedProgramManager owner) {
			this.cb = cb;
			this.owner = owner;
		}

		boolean programsChanged = false; // programs pool
		boolean reservedChanged = false; // reserved pool
		IFavorProgramCallBack cb;
		boolean con = true;
		CollectedProgramManager owner;

		/*
		 * Modify data and return if current program deleted
		 */
		boolean modify(ReservedProgram data) {
			FavorProgramInfo pi = new FavorProgramInfo(data.getId(), data.getName(),
					data.getChannelId(), data.getChannelName());
			con = cb.onCallBack(pi, data._programTime);

			// 1.delete if program name is empty
			if (!pi.name.equals(data._name)) {
				reservedChanged = true;
				// An empty name from the callback removes the reservation and returns true at
				// once, skipping the channel updates below.
				if (pi.name.isEmpty()) {
					// delete it
					owner.removeReservedProgram(data.getIndex());
					return true;
				}
				data._name = pi.name;
			}

			// 2.modify all data
			if (!pi.channelId.equals(data._channelId)) {
				data._updateChannelId(pi.channelId);
				reservedChanged = true;
			}
			if (!pi.channelName.equals(data._channelName)) {
				data._updateChannelName(pi.channelName);
				reservedChanged = true;
			}
			if (!pi.id.equals(data.getId())) {
				// A reservation without an id that receives one is also added as a favourite with
				// the new details and the same time, then keeps the id itself and stays in the
				// reserved list. A non-empty id cannot be replaced.
				if (data._id.isEmpty() && !pi.id.isEmpty()) {
					// move to programs
					owner.addFavorProgram(pi.id, pi.name, pi.channelId, pi.channelName,
							data._programTime);

					this.reservedChanged = true;
					data._id = pi.id;
					this.programsChanged = true;
				}
			}
			return false;
		}
	}

	/**
	 * Lets the callback review favourites. When both channel arguments are empty it reviews all of
	 * them; otherwise it takes those under channelId, or under channelName only if channelId finds
	 * none. A programs transaction is opened unless one is already open, so queued events and the
	 * file write happen once, at the outer commit.
	 */
	public void revalidateFavorPrograms(String channelId, String channelName,
			IFavorProgramCallBack cb) {
		// check customer id
		if (_customerId.isEmpty())
			return;
		// beginTransaction,make sure only commit changes once
		boolean alreadyInTransaction = inProgramsTransaction();
		if (!alreadyInTransaction) {
			beginProgramsTransaction();
		}

		FavorProgramsCallback wcb = new FavorProgramsCallback(cb, this);

		if (channelId.isEmpty() && channelName.isEmpty()) {
			// all,forward
			for (int i = 0; i < _programs.size(); i++) {
				if (!wcb.con)
					break;
				// modify returns true after removing the current item, which shifts the rest down;
				// i-- makes the loop revisit the same index, so after a removal at 2 the old item
				// 3 is handled next at 2.
				if (wcb.modify(_programs.get(i)))
					i--;
			}
		} else {
			// try channelId first
			Collection<FavoriteProgram> ps = _programsByChannelId.get(channelId);
			// The bucket is copied to an array first, so removals or channel changes made by
			// modify during the walk cannot disturb it. The deleted flag is ignored because the
			// copy does not shift.
			Object[] call = ps.toArray();
			if (call.length != 0) {
				// only for channel id
				for (int i = 0; i < call.length; i++) {
					if (!wcb.con)
						break;

					FavoriteProgram p = (FavoriteProgram) call[i];
					wcb.modify(p);
				}
			} else {// channel name
				ps = _programsByChannelName.get(channelName);
				call = ps.toArray();

				for (int i = 0; i < call.length; i++) {
					if (!wcb.con)
						break;

					FavoriteProgram p = (FavoriteProgram) call[i];
					wcb.modify(p);
				}
			}
		}
		// Inside the transaction this only raises the counter, which makes the commit below write
		// the file.
		if (wcb.changed) {
			_savePrograms();
		}

		if (!alreadyInTransaction) {
			commitProgramsTransaction();
		}
	}

	/**
	 * Applies the same selection rules as revalidateFavorPrograms to reservations. Both
	 * transactions are opened because modify may remove reservations and add favourites. This call
	 * commits only the transactions it opened, programs first.
	 */
	public void revalidateReserved(String channelId, String channelName,
			IFavorProgramCallBack cb) {
		// 1.check customer id
		if (_customerId.isEmpty())
			return;
		// beginTransaction,make sure only commit changes once
		boolean alreadyInProgramsTransaction = inProgramsTransaction();
		if (!alreadyInProgramsTransaction) {
			beginProgramsTransaction();
		}
		boolean alreadyInReservedTransaction = inReservedTransaction();
		if (!alreadyInReservedTransaction) {
			beginReservedTransaction();
		}

		ReservedProgramsCallback wcb = new ReservedProgramsCallback(cb, this);

		if (channelId.isEmpty() && channelName.isEmpty()) {
			// all,forward
			for (int i = 0; i < _reserved.size(); i++) {
				if (!wcb.con)
					break;

				if (wcb.modify(_reserved.get(i)))
					i--;
			}
		} else {
			Collection<ReservedProgram> ps = _reservedByChannelId.get(channelId);
			Object[] call = ps.toArray();
			if (call.length != 0) {
				for (int i = 0; i < call.length; i++) {
					if (!wcb.con)
						break;

					ReservedProgram p = (ReservedProgram) call[i];
					wcb.modify(p);
				}
			} else {
				ps = _reservedByChannelName.get(channelName);
				call = ps.toArray();

				for (int i = 0; i < call.length; i++) {
					if (!wcb.con)
						break;

					ReservedProgram p = (ReservedProgram) call[i];
					wcb.modify(p);
				}
			}
		}
		if (wcb.programsChanged) {
			_savePrograms();
		}
		if (wcb.reservedChanged) {
			_saveReserved();
		}

		if (!alreadyInProgramsTransaction) {
			commitProgramsTransaction();
		}

		if (!alreadyInReservedTransaction) {
			commitReservedTransaction();
		}
	}

	/**
	 * Replaces all favourites without emitting change events: _reseting blocks queuing in the
	 * _sendPgm methods and delivery in the commit, while _unloadPrograms still fires the update
	 * listeners. Each program's index is set directly from its list position, and the result is
	 * saved once.
	 */
	public void resetPrograms(List<FavoriteProgramItem> programs) {
		_reseting = true;
		// delete all
		_unloadPrograms();
		for (int i = 0; i < programs.size(); i++) {
			FavoriteProgramItem item = programs.get(i);
			FavoriteProgram prg = new FavoriteProgram(this, item);
			prg._index = i;// direct set
			_programs.add(prg);
			_programsById.put(prg.getId(), prg);
		}

		_savePrograms();
		_reseting = false;
	}

	public int addProgramsChangedListener(IListener1<ChangedPrograms> listener) {
		return _changedListeners.addHandler(listener);
	}

	public void removeProgramsChangedListener(int handle) {
		_changedListeners.removeHandler(handle);
	}

	/**
	 * Rebuilds favourites from the customer's JSON file in file order, giving each the next list
	 * position as its index. A missing file leaves the list empty; a parse failure is printed, and
	 * the entries read before it are kept.
	 */
	private void _loadPrograms() {
		if (_customerId.isEmpty())
			return;
		String s = FS.getFileString(_getProgramPath());
		if (s == null)
			return;
		try {
			JSONArray jb = new JSONArray(s);
			for (int i = 0; i < jb.length(); i++) {
				JSONObject jobject = jb.getJSONObject(i);
				FavoriteProgram prg = new FavoriteProgram(this, jobject, _programs.size(), false);
				// A repeated id is dropped and skipped, so indexes stay dense: entries A, B, A
				// load as A0 and B1.
				if (_programsById.containsKey(prg.getId())) {
					prg.drop();
					continue;
				}
				_programs.add(prg);
				_programsById.put(prg.getId(), prg);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the same way as favourites but without a duplicate check; every entry is also indexed
	 * by its program time.
	 */
	private void _loadReserved() {
		if (_customerId.isEmpty())
			return;
		String s = FS.getFileString(_getReservedPath());
		if (s == null)
			return;
		try {
			JSONArray jb = new JSONArray(s);
			for (int i = 0; i < jb.length(); i++) {
				JSONObject jobject = jb.getJSONObject(i);
				ReservedProgram prg = new ReservedProgram(this, jobject, _reserved.size());
				_reserved.add(prg);
				// put by time
				_reservedByTime.put(prg.getProgramTime(), prg);
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// support transaction
	private void _savePrograms() {
		if (_customerId.isEmpty())
			return;
		// only save when customer id not empty
		if (_programsTransaction != 0) {
			// Inside a programs transaction the save is only counted, moving 1 to 2 or more, which
			// tells commit to write once.
			_programsTransaction++;
			return;
		}

		JSONArray a = new JSONArray();
		for (int i = 0; i < _programs.size(); i++) {
			a.put(_programs.get(i).toJSON());
		}

		// Writes the whole list in head-first order, then fires the update listeners; they are not
		// called when the save was deferred.
		FS.putFileStringSafely(_getProgramPath(), a.toString());
		_programsUpdateListeners.call();
	}

	void _saveReserved() {
		// only save when customer id not empty
		if (_customerId.isEmpty())
			return;
		if (_reservedTransaction != 0) {
			_reservedTransaction++;
			return;
		}

		JSONArray a = new JSONArray();
		for (int i = 0; i < _reserved.size(); i++) {
			a.put(_reserved.get(i).toJSON());
		}

		FS.putFileStringSafely(_getReservedPath(), a.toString());
		_reservedUpdateListeners.call();
	}

	/**
	 * Scans at once after a large clock jump, but only while notifications are started.
	 */
	private void _handleTimeChanged() {
		if (_notifyTimer.isActive()) {
			_doScanNotify();// immidiate
		}
	}

	/**
	 * Reports at most one due reservation per call. The target is the current time in seconds plus
	 * 60, and lowerEntry walks program times strictly below it from latest to earliest. Example:
	 * with now at 1000 and reservations at 1100, 1050 and 900, the one at 1050 is reported first;
	 * the next scan skips it and reports 900; 1100 waits until now exceeds 1040.
	 */
	private void _doScanNotify() {
		// target time is one minute after,so we can ignore program time for
		// a minute
		long t = this._rt.getTime() / 1000 + 60;
		// check if not finished,
		if (_firstTimeUpdate || _scanning)
			return;

		// if in transaction,just been,will retry after interval
		if (_reservedTransaction != 0)
			return;

		// _scanning blocks re-entry, for example from a listener that moves the clock and triggers
		// _handleTimeChanged, and it is cleared only after the listener returns. An already open
		// reserved transaction makes the scan wait for the next tick.
		_scanning = true;
		// use lower reserved

		beginReservedTransaction();

		while (true) {
			NavigableMap<Long, Collection<ReservedProgram>> map = _reservedByTime.asMap();
			Map.Entry<Long, Collection<ReservedProgram>> entry = map.lowerEntry(t);
			if (entry == null)
				break;

			// Moving t to the found key makes the next lowerEntry return the next earlier time,
			// and the loop ends when none is left.
			t = entry.getKey();
			Collection<ReservedProgram> prgs = entry.getValue();
			Iterator<ReservedProgram> it = prgs.iterator();
			while (it.hasNext()) {
				ReservedProgram prg = it.next();
				if (prg._notified)
					continue;

				// ignore already notifiedThisRun
				if (prg._notifiedThisRun)
					continue;

				// set this flag,so we will skip this program until restart app
				prg._notifiedThisRun = true;

				// end transaction
				commitReservedTransaction();

				// The reservation is flagged and the transaction committed before the call, so the
				// listener sees no open reserved transaction and its saves write immediately.
				_notifyListeners.call(prg);

				_scanning = false;
				// continue other
				return;
			}
		}

		commitReservedTransaction();
		_scanning = false;
	}

	/**
	 * Per-customer file names: customer id 42 uses <root>/42_reserved here and <root>/42_programs
	 * below.
	 */
	private String _getReservedPath() {
		return _collectedRoot + "/" + _customerId + "_reserved";
	}

	private String _getProgramPath() {
		return _collectedRoot + "/" + _customerId + "_programs";
	}

	/**
	 * Clears only the in-memory list and indexes, leaving the file, then tells the update
	 * listeners.
	 */
	private void _unloadPrograms() {
		_programs.clear();
		_programsById.clear();
		_programsByChannelId.clear();
		_programsByChannelName.clear();

		_programsUpdateListeners.call();
	}

	private void _unloadReserved() {
		_reserved.clear();
		_reservedByTime.clear();
		_reservedByChannelId.clear();
		_reservedByChannelName.clear();

		_reservedUpdateListeners.call();
	}

	/**
	 * Queues a new-item entry built from a snapshot of the program, unless a reset is running.
	 * Outside a transaction the queue is flushed at once. A fresh set is swapped in before the
	 * listeners are called, so anything queued during the call goes into the next batch.
	 */
	private void _sendPgmInsert(FavoriteProgram pgm) {
		{

			if (_reseting)
				return;

			// action after changes
			FavoriteProgramItem d = new FavoriteProgramItem();
			pgm.toItem(d);
			_changedPrograms.put(new ChangedProgram(d.id, ChangedData.changedTypeNew, d));

		}

		if (_programsTransaction != 0)
			return;

		// immidiate tell
		ChangedPrograms cpgms = _changedPrograms;
		_changedPrograms = new ChangedPrograms();

		_changedListeners.call(cpgms);
	}

	private void _sendPgmChanged(FavoriteProgram pgm) {
		{

			if (_reseting)
				return;

			// action after changes
			FavoriteProgramItem d = new FavoriteProgramItem();
			pgm.toItem(d);
			_changedPrograms.put(new ChangedProgram(d.id, ChangedData.changedTypeUpdate, d));

		}

		if (_programsTransaction != 0)
			return;

		// immidiate tell
		ChangedPrograms cpgms = _changedPrograms;
		_changedPrograms = new ChangedPrograms();

		_changedListeners.call(cpgms);
	}

	/**
	 * The same queue-then-flush path for deletions; callers invoke it before dropping the program,
	 * so toItem still reads its data.
	 */
	private void _sendPgmDelete(FavoriteProgram pgm) {

		if (_reseting)
			return;

		// action after changes
		FavoriteProgramItem d = new FavoriteProgramItem();
		pgm.toItem(d);
		
		_changedPrograms.put(new ChangedProgram(d.id, ChangedData.changedTypeDelete, d));

		if (_programsTransaction != 0)
			return;

		// immidiate tell
		ChangedPrograms cpgms = _changedPrograms;
		_changedPrograms = new ChangedPrograms();

		_changedListeners.call(cpgms);
	}

	private void _load() {
		// unload first
		_unload();

		_loadPrograms();
		_loadReserved();
	}

	private void _unload() {
		_unloadPrograms();
		_unloadReserved();
	}

	private String _customerId = "";
	/**
	 * 0 means no transaction, 1 an open one with no save requested, and 2 or more an open one with
	 * deferred saves; _reservedTransaction uses the same encoding.
	 */
	private int _programsTransaction;
	private int _reservedTransaction;
	private boolean _firstTimeUpdate;
	/**
	 * Receives batched favourite change sets; reservations send no events through it.
	 */
	private ListenerHelper1<ChangedPrograms> _changedListeners = new ListenerHelper1<ChangedPrograms>();
	// programs
	private ChangedPrograms _changedPrograms = new ChangedPrograms();
	private ListenerHelper _programsUpdateListeners = new ListenerHelper();
	private ListenerHelper _reservedUpdateListeners = new ListenerHelper();
	private ListenerHelper1<ReservedProgram> _notifyListeners = new ListenerHelper1<ReservedProgram>();
	// full pool
	private ArrayList<ReservedProgram> _reserved = new ArrayList<ReservedProgram>();
	/**
	 * A time-ordered index used for duplicate checks and the reminder scan; one time can hold
	 * several reservations.
	 */
	private TreeMultimap<Long, ReservedProgram> _reservedByTime = TreeMultimap.create();
	HashMultimap<String, ReservedProgram> _reservedByChannelId = HashMultimap.create();
	HashMultimap<String, ReservedProgram> _reservedByChannelName = HashMultimap.create();
	/**
	 * Newest first; each element's _index equals its position here, which the index-based remove
	 * and lookups depend on.
	 */
	private ArrayList<FavoriteProgram> _programs = new ArrayList<FavoriteProgram>();
	private HashMap<String, FavoriteProgram> _programsById = new HashMap<String, FavoriteProgram>();
	/**
	 * Channel buckets read by the revalidate methods when a channel is given.
	 */
	HashMultimap<String, FavoriteProgram> _programsByChannelId = HashMultimap.create();
	HashMultimap<String, FavoriteProgram> _programsByChannelName = HashMultimap.create();

	// indicate reset progress
	private boolean _reseting = false;

	private String _collectedRoot;
	private ResetableTime _rt;
	private int _timeChangedHandle;
	private Timer _notifyTimer;

	/**
	 * True only while _doScanNotify is running, including during its listener call.
	 */
	private boolean _scanning;

	
}
