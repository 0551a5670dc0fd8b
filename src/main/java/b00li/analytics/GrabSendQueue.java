/*
 * Keeps a persistent, bounded FIFO of send tasks and delivers them from one background worker
 * thread. post only appends to a locked pending list, so callers never touch storage or the
 * network. The worker moves pending tasks into _tasks, writes each one to "<index>.stat" and
 * tracks the live range [_startIndex, _endIndex) in "index.stat". It sends the head task one at a
 * time and deletes its file after success. On start, the worker reloads the saved range and tasks,
 * so undelivered data survives a restart.
 */
package b00li.analytics;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GrabSendQueue {
	/**
	 * The worker starts at once; every field it reads is assigned before start().
	 */
	GrabSendQueue(SendQueueIo io,String appId,String secret)
	{
		_appId = appId;
		_secret = secret;
		
		_tasks = new LinkedList<GrabSend>();
		_pendingTasks = new LinkedList<GrabSend>();
		_io = io;
		_startIndex = 0;
		_endIndex = 0;
		
		_workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				workerProc();
			}
		});
		
		_workerThread.start();
	}
	
	/**
	 * Loops until interrupted and sleeps 10 s only when a pass neither moved pending tasks nor
	 * left more to send. An interrupt during the sleep flushes pending tasks to storage once more,
	 * then ends the thread.
	 */
	private void workerProc()
	{
		_loadIndex();
		_loadTasks();
		
		while(true)
		{
			boolean cando = false;
			
			cando = extractPendings();
			
			cando = cando | sendOne();
			
			if( cando == false)
			{
				try{
					Thread.sleep(10 * 1000);
				}catch(InterruptedException e)
				{
					extractPendings();
					return;
				}
			}
		}
	}
	
	/**
	 * Any read or parse error, or an out-of-range pair, resets the range to empty and wipes
	 * storage. For example, start 10 and end 5 give ds = -5, which fails the check.
	 */
	private 		void 	_loadIndex()
	{
		try{
			String jsonStr =  _io.readFile("index.stat");
			if(jsonStr == null || jsonStr.equals(""))
				return;
			JSONObject obj = new JSONObject(jsonStr);
			
			_startIndex = obj.getLong("start");
			_endIndex = obj.getLong("end");
			
			long ds = _endIndex - _startIndex;			
			
			if(ds < 0 || ds > MAX_QUEUE_SIZE || _endIndex < 0 || _startIndex < 0)
				throw new RuntimeException("Bad index.stat");
		}catch(Exception e )
		{
			_startIndex = 0;
			_endIndex = 0;
			
			_tasks.clear();
			_io.clear();
		}
	}
	

	/**
	 * Files that fail to load are skipped, and the survivors are renumbered to end at _endIndex.
	 * For example, with start 3, end 8 and one unreadable file, 4 tasks load, start becomes 4 and
	 * the indices run from 4 to 7.
	 */
	private 		void	_loadTasks()
	{
		long c = _endIndex - _startIndex;
		if(c == 0)
		{
			try{
				_io.clear();
			}catch(Exception e){}
		}
		else
			_io.clear(_startIndex,_endIndex);
			
			
		for(int i = 0;i < c;++i)
		{
			try{
				JSONObject obj = new JSONObject(_io.readFile((_startIndex + i ) + ".stat"));
				GrabSend task = new GrabSend(obj);				
				task._stored = true;
				task._removed = false;
				
				_tasks.add(task);
			}catch(Exception e){}
		}
		
		if( _tasks.isEmpty() == false )
		{
			_startIndex = _endIndex - _tasks.size();
			long I = _startIndex;
			for(GrabSend send : _tasks)
				send._index = I++;			
		}
	}
	
	/**
	 * The lock is held only while the list is copied, so post is not blocked by disk writes. New
	 * tasks get consecutive indices from _endIndex. When the queue exceeds MAX_QUEUE_SIZE, the
	 * oldest tasks are dropped and their files deleted.
	 */
	private boolean extractPendings()
	{
		List<GrabSend> extracted;
		synchronized (_pendingTasks) {
			if( _pendingTasks.isEmpty() == true )
				return false;
			
			extracted = new LinkedList<GrabSend>(_pendingTasks);
			_pendingTasks.clear();			
		}
		
		for(GrabSend send : extracted)
			send._index = _endIndex++;
		
		_saveTasks(extracted);
		
		_tasks.addAll(extracted);
		
		//强制超出范围的日志队列
		while(_tasks.size() > MAX_QUEUE_SIZE)
		{
			GrabSend s = _tasks.get(0);
			_tasks.remove(0);
			_removeTask(s);
			
			_startIndex = _tasks.get(0)._index;
		}
		
		_saveIndex();
		
		return true;		
	}	

	/**
	 * After a network failure the head stays queued and sends pause for 30 s; Math.abs also covers
	 * a clock set backwards. A task whose parameters cannot be built is dropped. The result tells
	 * the worker whether to loop again without sleeping.
	 */
	private boolean sendOne()
	{
		if( _tasks.isEmpty() == true )
			return false;
			
		if(Math.abs(System.currentTimeMillis() - _lastFailedTime) < 30 * 1000 )
			return false;
		
		GrabSend send = _tasks.get(0);
		
		Map<String,String> params = null;
		
		try{
			params = send.makeSubmitParams( _appId, _secret);
		}catch(Exception e)
		{		
			//数据有问题，删除....	
			_tasks.remove(0);
			_removeTask(send);					
			_startIndex = send._index + 1;			
			_saveIndex();		
			
			return  _tasks.size() != 0; 
		}
		
		try{
			_io.send(params);
		}catch(IOException e)
		{
			_lastFailedTime = System.currentTimeMillis();
			return false;
		}
		
		_tasks.remove(0);
		_removeTask(send);					
		_startIndex = send._index + 1;			
		_saveIndex();				
		
		return  _tasks.size() != 0; 			
	}

	private void _saveTasks(List<GrabSend> tasks)
	{
		for(GrabSend task : tasks)
			_saveTask(task);
	}	
	
	/**
	 * Safe to call from other threads because it only touches _pendingTasks under its lock. An
	 * invalid snapshot is dropped and the session is left untouched.
	 */
	GrabSendQueue post( GrabSession session) throws JSONException
	{
		GrabSend send = new GrabSend(0, session);
		if( send.getValid() == false )
			return this;
		
		synchronized (_pendingTasks) {
			_pendingTasks.add(send);
		}
		
		return this;
	}
	
	private void _saveIndex()
	{
		JSONObject obj = new JSONObject();		
		try{
			obj.put("start",_startIndex);
			obj.put("end", _endIndex);
		
			_io.saveFile("index.stat", obj.toString());
		}catch(Exception e)
		{
			//TO-DO: 写日志
		}
	}
	
	private void _saveTask(GrabSend task)
	{
		if(task._removed == true)
			return;
		
		try{
			_io.saveFile(task._index + ".stat", task.toJSON().toString());
			task._stored = true;
		}catch(IOException e)
		{
			//TO-DO: 写日志
		}catch(JSONException e)
		{
			//TO-DO: 写日志
		}
	}
	
	/**
	 * The task is marked removed before the stored check, so a task never written is also kept
	 * from being saved later.
	 */
	private void _removeTask( GrabSend task)
	{
		task._removed = true;

		if(task._stored == false)
			return;
		
		_io.removeFile(task._index + ".stat");
	}
	
	String getAppId() 
	{
		return _appId;
	}
	
	/**
	 * The interrupt wakes the worker from its sleep, so it flushes pending tasks and exits.
	 */
	void close()
	{
		_closed = true;
		_workerThread.interrupt();
	}
	
	final String 	_appId;
	final String	_secret;

	List<GrabSend>	_tasks;
	List<GrabSend>	_pendingTasks;	//挂起的发送任务...有必要时才加入队列
	long			_startIndex;
	long			_endIndex;
	SendQueueIo 	_io;
	Thread			_workerThread;
	long			_lastFailedTime;
	boolean			_closed;
	
	/**
	 * Upper bound on queued tasks and on the saved index range.
	 */
	final static 	int 	MAX_QUEUE_SIZE = 4096;
	
	interface TaskSerializer
	{
		Map<String,String> serialize();
	}
	
	interface ObjectSerializer
	{
		String serialize();
	}
	
	interface SendCallBack
	{
		void onOK();
		void onFail( Exception e);
	}
	
	/**
	 * Storage and transport used by the queue; only send, readFile and saveFile report
	 * IOException.
	 */
	interface SendQueueIo{
		void  send( Map<String,String> params) throws IOException;
		String readFile(String name) throws IOException;
		void saveFile(String name,String content ) throws IOException;
		void clear(long startIndex,long endIndex);
		void clear();
		void removeFile(String name);
	}	
}
