/*
 * Runs work on a shared pool of low-priority daemon threads. The two-argument forms deliver
 * completion, or a computed result, back through a Handler on the thread that first called setup.
 * setup must run before any run or execute call; later setup calls only change the pool's maximum
 * size.
 */
package b00li.util;

import android.os.Handler;

import b00li.listener.IListener1;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundTask
{
	private ThreadPoolExecutor		_pool;
	private Handler					_handler;
	private static  BackgroundTask 	_singleInstance;

	public interface RunnableWithResult<T>
	{
		public T run();
	}

	private BackgroundTask(int max_threads)
	{
		// Four core threads and up to max_threads + 8 in total, with idle extras dropped after 10
		// s. The queue holds a single task, so once every thread is busy and one task is waiting,
		// execute throws RejectedExecutionException under AbortPolicy.
		_pool = new ThreadPoolExecutor(4, max_threads + 8, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(1),
				new ThreadPoolExecutor.AbortPolicy());
		_pool.setThreadFactory(new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread t = new Thread(runnable);
				t.setPriority(3);
				t.setDaemon(true);
				return t;
			}
		});

		// The Handler binds to the Looper of the thread that runs this constructor, so the first
		// setup call must be made on a thread that has one.
		_handler = new Handler();
	}

	public static void setup(int max_threads)
	{
		BackgroundTask inst = _singleInstance;
		if (inst!=null)
		{
			// Example: setup(2) followed by setup(5) gives a maximum of 13 while the core size
			// stays 4.
			inst._pool.setMaximumPoolSize(max_threads + 8);
			return;
		}
		synchronized (BackgroundTask.class)
		{
			if (_singleInstance!=null)
			{
				_singleInstance._pool.setMaximumPoolSize(max_threads + 8);
				return;
			}
			_singleInstance = new BackgroundTask(max_threads);
		}
	}

	public static void run(final Runnable runner)
	{
		_singleInstance._pool.execute(runner);
	}

	public static void run(final Runnable runner, final Runnable forground)
	{
		_singleInstance._pool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				runner.run();
				_singleInstance._handler.post(forground);
			}
		});
	}

	public static <R> void execute(final RunnableWithResult<R> runner, final IListener1<R> forground)
	{
		_singleInstance._pool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final R res = runner.run();
				_singleInstance._handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						forground.onListen(res);
					}
				});
			}
		});
	}
}
