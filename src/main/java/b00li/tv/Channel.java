/*
 * Builds one live TV channel from a streamed JSON object and attaches its program guide, read from
 * the inline "record_epg" text or from a per-channel cache file under the manager's live root,
 * depending on localOnly and channelId. Guide entries become RecordedProgram objects grouped into
 * EPGDate days. When the manager asks for separators, a separator entry is inserted at each day
 * start. Programs are indexed by list position, id and start time. The current program is cached
 * as start time, duration and index, so that currentProgram can answer repeated calls without
 * searching the time index.
 */
package b00li.tv;

import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonToken;

import b00li.util.FS;
import b00li.util.FastCalendar;
import b00li.util.JsonReaderUtil;

import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Comparable<Channel> {
	/**
	 * A tag with this prefix names the channel's category, taken as the text after the prefix.
	 */
	static final String CATEGORY_TAG = "$LIVE_CAT_";
	/**
	 * Only a tag equal to this whole string marks the channel free.
	 */
	static final String FREE_TAG = "$FREE";

	LiveManager _lvMgr;
	int _index;
	int _no;
	boolean _timeshift;
	boolean _free;
	boolean _isRestrict;
	String _name;
	String _id;
	String _channelCatName;
	int _channelCatIdx;
	String _playPath;

	/**
	 * Together with _currentProgramTime and _currentProgramDuration this forms the current-program
	 * cache; a start time of 0 and index -1 mean nothing is cached.
	 */
	int _currentProgramIdx = -1;
	long _currentProgramTime;
	long _currentProgramDuration;

	List<RecordedProgram> _programs = new ArrayList<>();
	TreeMap<String, RecordedProgram> _programsById = new TreeMap<>();
	/**
	 * Several programs may share one start time, so each key holds a sorted set of programs;
	 * RecordedProgram must therefore be comparable.
	 */
	TreeMultimap<Long, RecordedProgram> _programsByTime = TreeMultimap.create(); // Multi keys, multi values
	List<EPGDate> _epgDates = new ArrayList<>();
	TreeMap<Long, EPGDate> _epgDatesByTime = new TreeMap<>();

	/**
	 * Wall-clock milliseconds, while the two load times below are compared against wall-clock
	 * seconds in requireUpdateEPG.
	 */
	long _lastTryServerTime;
	long _channelLoadTime;
	long _epgLoadTime;

	public ChannelInfo getChannelInfo() {
		return new ChannelInfo(this);
	}

	long getTryServerTime() { return _lastTryServerTime; }
	void updateTryServerTime() { _lastTryServerTime = System.currentTimeMillis(); }

	/**
	 * Returns true only when a program with a new start time becomes current. It returns false,
	 * leaving the cache as is, when the cache still covers now. If no program is found, or the
	 * found one starts at the already cached time, the cache is cleared and false is returned.
	 */
	boolean _updateCurrentProgram(long now) {
		if (_currentProgramTime != 0 && now >= _currentProgramTime && now < _currentProgramTime + _currentProgramDuration) {
			return false;
		}
		RecordedProgram p = findProgramInThisTime(now);
		if (p != null) {
			long programTime = p.getProgramTime();
			if (programTime != _currentProgramTime) {
				_currentProgramTime = programTime;
				_currentProgramDuration = p.getDuration();
				_currentProgramIdx = p.getIndex();
				return true;
			}
		}
		_currentProgramTime = 0;
		_currentProgramIdx = -1;
		_currentProgramDuration = 0;
		return false;
	}

	/**
	 * t holds the cache file's modified time divided by 1000, and epg holds the raw guide JSON
	 * text.
	 */
	static class EPGBytes {
		public long t;
		public String epg;
	}

	/**
	 * Expects a file holding {"result":[{...,"record_epg":...}]} with exactly one result element;
	 * a missing file, another element count or malformed JSON yields null.
	 */
	static EPGBytes _loadSingleChannelEPGBytesFromCache(String file) {
		EPGBytes eb = new EPGBytes();
		eb.t = 0;

		String json = FS.getFileString(file);
		if(json == null)
			return null;
		try {
			JSONObject root = new JSONObject(json);
			JSONArray arr = root.getJSONArray("result");
			if(arr.length() != 1)
				return null;
			JSONObject obj = arr.optJSONObject(0);
			if(obj == null)
				return null;
			eb.epg = obj.optString("record_epg");
			if(eb.epg == null)
				return null;
			eb.t = FS.getFileModifiedTime(file) / 1000;
			return eb;
		} catch (JSONException e) {
			// bad json format in cache file
		}
		return null;
	}

	/**
	 * Returns a reader placed before the guide's top-level array, or null when the text does not
	 * start with an array or peeking fails; the caller consumes and ends the array.
	 */
	static JsonReader _loadEPGBytes(String epg) {
		JsonReader program = new JsonReader(new StringReader((epg)));
		try {
			if (program.peek() != JsonToken.BEGIN_ARRAY) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return program;
	}

	/**
	 * Returns the "record_epg" string, or null when the key is absent or its value is empty; JSON
	 * errors are printed and also give null.
	 */
	static String _loadChannelEPGBytes(JSONObject json) {
		try {
			if (!json.has("record_epg"))
				return null;

			String epg = json.getString("record_epg");
			if (epg == null || epg.isEmpty())
				return null;
			return epg;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * json must be positioned at the start of the channel object; unknown keys are skipped so the
	 * reader ends just after the object whichever guide branch runs.
	 */
	public Channel(LiveManager lvMgr, int idx, boolean localOnly, long now, String channelId, JsonReader json) throws IOException {
		_lvMgr = lvMgr;
		_index = idx;
		_id = channelId;
		_channelCatIdx = -1;
		_channelCatName = "";
		_free = false;
		_playPath = "";
		_name = "";
		String epg = "";

		json.beginObject();
		while (json.hasNext()) {
			switch (json.nextName()) {
			case "id":
				_id = JsonReaderUtil.optString(json);
				break;
			case "name":
				_name = JsonReaderUtil.optString(json);
				break;
			case "no":
				_no = JsonReaderUtil.optInt(json);
				break;
			case "tags":
				_parseTags(json);
				break;
			case "playpath":
				_playPath = JsonReaderUtil.optString(json);
				break;
			case "record_epg":
				epg = JsonReaderUtil.optString(json);
				break;
			case "timeshift":
				_timeshift = JsonReaderUtil.optBoolean(json);
				break;
			case "movie_level":
				int level = JsonReaderUtil.optInt(json);
				// Only bit 0x80 of the level matters, e.g. 0x81 marks the channel restricted, 0x01
				// does not.
				_isRestrict = ((level & 0x80)!=0);
				break;
			default:
				json.skipValue();
				break;
			}
		}
		json.endObject();

		JsonReader program;

		// Local load: the cached guide file wins, and the inline guide is the fallback, timed with
		// the caller's now.
		if (localOnly /*load local channel only*/
				&& channelId.isEmpty())  /*load local channel file*/{
			_channelLoadTime = now;
			EPGBytes bytes = _loadSingleChannelEPGBytesFromCache(_lvMgr._liveRoot + "/" + _id);
			if (bytes == null || (program = _loadEPGBytes(bytes.epg)) == null) {
				// fallback
				if (!epg.isEmpty() && ((program = _loadEPGBytes(epg)) != null)) {
					_epgLoadTime = now;
				} else {
					// Without any usable guide the channel keeps its header fields but has no
					// programs or dates.
					return;
				}
			} else {
				_epgLoadTime = bytes.t;
			}
		} else if (localOnly /* load local channel only */
				&& !channelId.isEmpty()) /* load updating channel only */ {
			// Only header fields are parsed here; no guide is attached.
			return;
		} else /* condition: !localOnly */ /* update channel from server */ {
			// Server update: the inline guide wins and the cache file is the fallback, so a stale
			// cache only fills in when the server sent no guide.
			_channelLoadTime = System.currentTimeMillis() / 1000;
			if (!epg.isEmpty() && ((program = _loadEPGBytes(epg)) != null)) {
				_epgLoadTime = System.currentTimeMillis() / 1000;
			} else {
				EPGBytes bytes = _loadSingleChannelEPGBytesFromCache(_lvMgr._liveRoot + "/" + _id);
				if (bytes == null || (program = _loadEPGBytes(bytes.epg)) == null) {
					return;
				} else {
					_epgLoadTime = bytes.t;
				}
			}
		}

		// parse EPG
		long nextDateBegTime = 0; // in seconds
		// nextDateBegTime holds the end of the current day, so any program at or past it opens a
		// new EPGDate; it starts at 0 so the first program always opens one.
		FastCalendar.DateDay date = null;
		FastCalendar fcalendar = new FastCalendar(_lvMgr._tzOffset);
		int dateIdx = 0;
		program.beginArray();
		while (program.hasNext()) {
			// Non-object elements in the guide array are skipped rather than failing the parse.
			if (program.peek() != JsonToken.BEGIN_OBJECT) {
				program.skipValue();
				continue;
			}
			program.beginObject();

			// programIdx is the list slot before this program is added; if a separator takes that
			// slot, p._index is bumped to match p's real position.
			int programIdx = _programs.size();
			RecordedProgram p = new RecordedProgram(this, programIdx, program);

			if (p.getProgramTime() >= nextDateBegTime) {
				date = fcalendar.parseDate(p.getProgramTime() * 1000, date);
				nextDateBegTime = fcalendar.toTimestamp(date) / 1000;

				// begin a new date
				dateIdx = _epgDates.size();

				// The date's first program index is programIdx, which points at the separator when
				// separators are included.
				EPGDate d = new EPGDate(this, nextDateBegTime, date.dayOfWeek, date.month, date.dayOfMonth, programIdx, dateIdx);
				_epgDates.add(d);
				_epgDatesByTime.put(d.getStartTime(), d);

				if (_lvMgr.includingSeperator()) {
					JSONObject rawProgram = new JSONObject();
					try {
						rawProgram.put("time", nextDateBegTime);
						rawProgram.put("date_sep", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					RecordedProgram dp = new RecordedProgram(this, programIdx, rawProgram);
					dp._dateIndex = dateIdx;
					_programs.add(dp);
					p._index++;  // increase the index
				}

				// cache for next date comparison, add one day for next date check
				nextDateBegTime += 24 * 3600;
			}

			p._dateIndex = dateIdx;
			long epgDateTime = _epgDates.get(dateIdx).getStartTime(); // uint: seconds
			long secondsFromDateBegin = p.getProgramTime() - epgDateTime;
			// For example, a program at day start + 11100 s gets hour 11100/3600 = 3 and minute
			// (11100 % 3600)/60 = 5.
			p._min = (int)(secondsFromDateBegin % 3600L / 60L);
			p._hour = (int)(secondsFromDateBegin / 3600L);

			_programs.add(p);

			// Programs without an id are reachable only by position and time; a repeated id
			// replaces the earlier entry in this index.
			if (p.getId() != null && !p.getId().isEmpty())
				_programsById.put(p.getId(), p);
			_programsByTime.put(p.getProgramTime(), p);
			program.endObject();
		}
		program.endArray();

		// Second pass: each non-separator program's duration becomes the start of the next
		// non-separator minus its own start. For example, starts 100 and 1900 give the first one
		// 1800. The last program keeps the duration RecordedProgram gave it.
		RecordedProgram prev = null;
		int total = _programs.size();
		for (int i = 0, end = total; i < end; i++) {
			if (prev == null) {
				while (i < end) {
					prev = _programs.get(i);
					if (!prev._isSeperator)
						break;
					i++;
					prev = null;
				}
				if (prev == null)
					break;

				i++; // skip the current one
			}

			// find the next one
			RecordedProgram next = null;
			while (i < total) {
				next = _programs.get(i);
				if (!next._isSeperator)
					break;
				i++;
				next = null;
			}
			if (next == null)
				break;

			prev._duration = next._startTime - prev._startTime;
			prev = next;
		}
	}

	public LiveManager getLiveManager() {
		return _lvMgr;
	}

	public int getNo() {
		return _no;
	}

	public String getName() {
		return _name;
	}

	public String getId() { return _id; }

	public int getIndex() {
		return _index;
	}

	public String getPlayUrl() {
		// URLs are built from the product config's live play host plus this channel's play path.
		return _lvMgr.getProductConfig().getLivePlayHost(true) + _playPath + ".json?type=live";
	}
	public String getStreamer() { return _lvMgr.getProductConfig().getLivePlayHost(false); }
	/**
	 * The logo and the live thumbnail use the same URL.
	 */
	public String getLogoUrl() { return _lvMgr.getProductConfig().getLivePlayHost(true) + _playPath + ".jpg?type=live&thumbnail=thumbnail_small.jpg";}
	public String getLiveThumbnailUrl() { return _lvMgr.getProductConfig().getLivePlayHost(true) + _playPath + ".jpg?type=live&thumbnail=thumbnail_small.jpg";}
	public boolean isRestrict() { return _isRestrict; }
	public boolean isFree() { return _free; }

	/**
	 * Serves from the cache while now lies inside the cached program and refreshes the cache once
	 * when it has run out. An empty cache is not filled here; the time index is searched instead.
	 */
	public RecordedProgram currentProgram() {
		long now = _lvMgr.getCurrentTime();
		if (_currentProgramTime != 0) {
			if (now >= _currentProgramTime && now < _currentProgramTime + _currentProgramDuration) // within range
				return _programs.get(_currentProgramIdx);

			_updateCurrentProgram(now);
			if (_currentProgramTime != 0 && now >= _currentProgramTime && now < _currentProgramTime + _currentProgramDuration)
				return _programs.get(_currentProgramIdx);
		}
		return findProgramInThisTime(now);
	}

	public int getChannelCategoryIndex() {
		return _channelCatIdx;
	}

	/**
	 * Tags are comma-separated; e.g. "$LIVE_CAT_News,$FREE" sets category "News" and free, and
	 * with several category tags the last one wins. The category index is not set here.
	 */
	private void _parseTags(JsonReader r) throws IOException {
		String tags = JsonReaderUtil.optString(r);
		String splitTags[] = tags.split(",");
		for(int i = 0; i < splitTags.length; i++)
		{
			if(splitTags[i].startsWith(CATEGORY_TAG))
				_channelCatName = splitTags[i].substring(CATEGORY_TAG.length());
			else if(splitTags[i] != null && splitTags[i].equals(FREE_TAG))
				_free = true;
		}
	}


	// compare channel id
	@Override
	public int compareTo(@NonNull Channel ch2) {
		// Ordering and equals both use only the id; comparing channels with a null id throws.
		return _id.compareTo(ch2._id);
	}

	// check equalTo by id
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Channel)
		{
			Channel s = (Channel) obj;
			return getId().equals(s.getId());
		}

		// A non-Channel argument falls back to identity, which is never equal to this channel.
		return super.equals(obj);
	}

	public int getProgramCount() { return _programs.size(); }

	public RecordedProgram getProgram(int index) {
		if (index < 0 || index >= _programs.size())
			return null;
		return _programs.get(index);
	}

	public RecordedProgram getProgram(String id) {
		return _programsById.get(id);
	}

	/**
	 * An exact start-time hit returns its first non-separator whatever its name. Otherwise the
	 * scan runs from the latest start time before time (or the first entry) up to the next start
	 * time after it, and looks for a name match. E.g. with keys 100, 200 and 300 and time 250,
	 * only programs at 200 are checked.
	 */
	public RecordedProgram findProgram(long time, String name) {
		Collection<RecordedProgram> programs = _programsByTime.get(time);
		for (RecordedProgram program : programs) {
			if (program.seperator()) {
				continue;
			}

			return program;
		}

		NavigableMap<Long, Collection<RecordedProgram>> map = _programsByTime.asMap();
		Map.Entry<Long, Collection<RecordedProgram>> entry = map.lowerEntry(time);

		if (entry == null) {
			entry = map.floorEntry(time);
		}
		if (entry == null) {
			entry = map.firstEntry();
		}
		if (entry == null) {
			return null;
		}

		Long until = map.higherKey(time);

		while (entry != null) {
			Collection<RecordedProgram> list = entry.getValue();
			for (RecordedProgram p : list) {
				if (p.seperator()) {
					continue;
				}

				if (p.getName().equals(name)) {
					return p;
				}
			}

			entry = map.higherEntry(entry.getKey());
			if (entry != null && until != null) {
				if (entry.getKey() >= until)
					break;
			}
		}

		return null;
	}

	/**
	 * Same range search as findProgram but without a name test, so it returns the program starting
	 * at or before time. A time before the first program gets the first program, e.g. time 50 with
	 * first key 100. A time after the guide gets the last program.
	 */
	public RecordedProgram findProgramInThisTime(long time) {
		Collection<RecordedProgram> programs = _programsByTime.get(time);
		for (RecordedProgram program : programs) {
			if (program.seperator()) {
				continue;
			}

			return program;
		}

		NavigableMap<Long, Collection<RecordedProgram>> map = _programsByTime.asMap();
		Map.Entry<Long, Collection<RecordedProgram>> entry = map.lowerEntry(time);

		if (entry == null) {
			entry = map.floorEntry(time);
		}
		if (entry == null) {
			entry = map.firstEntry();
		}
		if (entry == null) {
			return null;
		}

		Long until = map.higherKey(time);

		while (entry != null) {
			Collection<RecordedProgram> list = entry.getValue();
			for (RecordedProgram p : list) {
				if (p.seperator()) {
					continue;
				}

				return p;
			}

			entry = map.higherEntry(entry.getKey());
			if (entry != null && until != null) {
				if (entry.getKey() >= until)
					break;
			}
		}

		return null;
	}

	public int getEPGDateCount() { return _epgDates.size(); }

	public EPGDate getEPGDate(int index) {
		if (index < 0 || index >= _epgDates.size())
			return null;
		return _epgDates.get(index);
	}

	// day start time
	public EPGDate getEPGDateByDayStartTime(long dayStartTime) {
		return _epgDatesByTime.get(dayStartTime);
	}

	/**
	 * Refreshes only when either load is 300 s or more away from now; then a refresh is still
	 * skipped only if the program before the current one reports recorded.
	 */
	public boolean requireUpdateEPG() {
		long now = System.currentTimeMillis() / 1000;
		final int thresh = 5 * 60;
		// update when either the channel or its EPG data is older than the threshold
		boolean updateEpg = Math.abs(now - _channelLoadTime) >= thresh ||
				Math.abs(now - _epgLoadTime) >= thresh;
		if (!updateEpg)
			return false;

		RecordedProgram curProgram = currentProgram();
		if (curProgram == null)
			return true;

		RecordedProgram pre = curProgram.getPre();
		if (pre == null)
			return true;

		return !pre.recorded();
	}

	/**
	 * Holds a copy of the channel's descriptive fields taken at construction; later changes to the
	 * Channel do not reach it.
	 */
	public static class ChannelInfo {
		String _name;
		int _no;
		boolean _timeshift;
		String _channelCatName;
		String _id;
		int _index;

		int _channelCatIdx;
		String _playPath;
		boolean _free;
		boolean _isRestrict;

		ChannelInfo(Channel channel) {
			this._name = channel._name;
			this._no = channel._no;
			this._timeshift = channel._timeshift;
			this._channelCatName = channel._channelCatName;
			this._id = channel._id;
			this._index = channel._index;

			this._channelCatIdx = channel._channelCatIdx;
			this._playPath = channel._playPath;
			this._free = channel._free;
			this._isRestrict = channel._isRestrict;
		}

		public int getNo() {
			return _no;
		}

		public String getName() {
			return _name;
		}

		public String getId() { return _id; }

		public int getIndex() {
			return _index;
		}

		public String getPlayPath() {
			return _playPath;
		}

		public boolean isRestrict() { return _isRestrict; }
		public boolean isFree() { return _free; }
		public int getChannelCategoryIndex() { return _channelCatIdx; }

	}
}
