/*
 * Packs one session snapshot into a send task that can be queued, saved to storage as JSON and
 * turned into signed submit parameters. One constructor builds a task from a live session and
 * resets that session's per-send state; the other rebuilds a task from its saved JSON.
 * makeSubmitParams fixes time0 on first use, adds the current time and signs the fields with an
 * MD5 hex digest.
 */
package b00li.analytics;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabSend {

	/**
	 * If GrabJSON yields null, the task stays invalid and the session keeps its events and change
	 * state for a later post. Otherwise the events are cleared, useTimeDelta is set to zero and
	 * change flags are reset, so the next snapshot starts fresh.
	 */
	GrabSend(long idx,GrabSession session) throws JSONException
	{
		_sessionId = session.sessionId;
		_type = session.sessionType;
		
		_stat = GrabJSON.toJSONString("", session, true);
		
		if(_stat == null)		
			return;		
		
		session.events.clear();
		session.useTimeDelta.setValue(0);
		session.resetChanged();
		
		_index = idx;
	}
	
	GrabSend(JSONObject obj) throws JSONException
	{
		// A saved time0 of 0 means the task was never submitted.
		_time0 = obj.optDouble("time0",0);
		_sessionId = obj.getString("sessionId");
		_type = obj.getString("type");
		_stat = obj.getString("stat");
		_index = obj.getLong("index");
	}
	
	boolean getValid()
	{
		return _stat != null;
	}
	
	JSONObject toJSON() throws JSONException
	{
		JSONObject obj = new JSONObject();
		
		obj.put("time0", _time0);
		obj.put("sessionId", _sessionId);
		obj.put("type", _type);
		obj.put("stat", _stat);
		obj.put("index", _index);
		
		return obj;
	}
	
	/**
	 * time0 is set once and kept, and it is saved by toJSON, so retries send the same time0 with a
	 * new time. The signature input is the uppercase appId, time0, time, the uppercase sessionId,
	 * type, secret and stat, joined with no separators.
	 */
	Map<String,String> makeSubmitParams(String appId,String secret) throws NoSuchAlgorithmException, UnsupportedEncodingException 
	{
		Map<String,String> params = new HashMap<String,String>();
        
		if( _time0 == 0)
			_time0 = new Date().getTime();
		
        params.put("appId", appId.toUpperCase());
        params.put("time0", "" + (long) _time0);
        params.put("time", "" + new Date().getTime());
        params.put("sessionId", _sessionId);
        params.put("type", _type);
        params.put("stat", _stat);
        
		String strForSign = appId.toUpperCase()
			+ params.get("time0")
			+ params.get("time")
			+ _sessionId.toUpperCase()
			+ _type
			+ secret
			+ params.get("stat");
		
        params.put("sig", MD5(strForSign));
        return params;
	}
	
	double 		_time0 = 0 ;	//初始时间
	String 		_sessionId;
	String 		_type; // "app" or "video"
	String 		_stat;
	
	long 		_index;	//在队列中的位置
	
	/**
	 * Set once the task's file is written; _removeTask deletes a file only for stored tasks.
	 */
	boolean 	_stored = false;	//是不是已经保存过了...
	/**
	 * Set when the task leaves the queue, so a late _saveTask will not write it back.
	 */
	boolean		_removed = false;
	
	final static char hexDigits[] = {
		'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
    /**
     * Each byte becomes two uppercase hex digits. For example, byte -1 becomes 255, giving d1 = 15
     * and d2 = 15, so the output is "FF".
     */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // byte为：-128~127，这里将其转为0~255
        	int n = b;
            if (n < 0) {
                n = 256 + n;
            }
        	
            int d1 = n >> 4;
            int d2 = n % 16;
            builder.append(hexDigits[d1]);
            builder.append(hexDigits[d2]);
        }
        
        return builder.toString();
    }
    
    public static String MD5(String text) throws UnsupportedEncodingException,NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] md5Bytes = md.digest(text.getBytes("utf-8"));
        return bytesToHex(md5Bytes);
    }
}
