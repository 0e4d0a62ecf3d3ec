package com.lanvono.util.engine;

import com.lanvono.util.AppLog;
import com.lanvono.util.Globals;
import com.lanvono.util.Grant;
import com.lanvono.util.Tool;
import com.lanvono.util.tools.SystemTool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Job queue allow to set a maximum number of jobs running at the same time<br/>
 * Use JobQueue.push(Thread) to enqueue your job<br/>
 */
public class JobQueue {
	
	/**
	 * Created on the first push with a positive pool size; the static stop and interrupt methods
	 * do nothing while it is null.
	 */
	private static JobQueue INSTANCE = null;

	private int max;
	private final List<PoolWorker> workers;
	private final LinkedList<Thread> queue;

	/**
	 * Private constructor
	 * 
	 * @param poolSize the maximum number of jobs (threads) running at the same time
	 */
	private JobQueue(int poolSize) {
		max = poolSize;
		queue = new LinkedList<Thread>();
		workers = new ArrayList<PoolWorker>();
	}

	/**
	 * Stop an existing worker by its name (thread name)
	 * 
	 * @param name the worker (thread) name
	  */
	public synchronized static void stopWorker(String name) {
		if(INSTANCE == null) return;

		synchronized (INSTANCE.queue) {
			for (int i = 0; i < INSTANCE.workers.size(); i++) {
				PoolWorker w = INSTANCE.workers.get(i);
				try {
					// Every worker with this exact name is interrupted; it stays in the workers list.
					if (w.getName().equals(name))
						w.interrupt();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Interrupt all the queue's workers, clear the queue and its workers<br/>
	 * Then interrupt other lanvono threads of the application which are currently running
	 */
	public synchronized static void interruptAllThreads() {
		if(INSTANCE == null) return;

		for (int i = 0; i < INSTANCE.workers.size(); i++) {
			PoolWorker w = INSTANCE.workers.get(i);
			try {
				if(w != null) w.interrupt();
			} catch (Exception e) {
				AppLog.error(JobQueue.class, "interruptAllThreads", "Unable to interrupt worker "+(w != null ? ": "+w.getName() : i), e, null);
			}
		}

		// Cleared under the queue lock, the same lock held by enqueue and by waiting workers.
		synchronized(INSTANCE.queue){
			INSTANCE.queue.clear();
			INSTANCE.workers.clear();
		}

		List<SystemTool.ThreadInfos> list = SystemTool.threadInfos(0, false, true);
		for(int i=0; i<list.size(); i++){
			SystemTool.ThreadInfos infos = list.get(i);
			String name = infos.info.getThreadName();
			// Matches names containing "lanvono" in any case plus the application name, such as
			// pool workers named "LanvonoPoolWorker-3-" followed by the application name.
			if(name.toLowerCase().indexOf("lanvono")>= 0 && name.indexOf(Globals.getApplicationName())>=0) {
				Thread t = SystemTool.getThread(infos.id, null);
				try {
					if (t != null)
						t.interrupt();
				} catch (Exception e) {
					AppLog.error(JobQueue.class, "interruptAllThreads", "Unable to interrupt thread "+name, e, null);
				}
			}
		}
	}

	/**
	 * Static method push will create a JobQueue instance if it does not already exist and enqueue a job represented by a Runnable<br/>
	 * Is will start the job (Thread) if the thread pool has an available worker or none
	 * 
	 * @param name the job (thread) name
	 * @param r the runnable to enqueue
	 */
	public static void push(String name, Runnable r){
		if(r == null) return;

		Thread t = new Thread(r);
		if(!Tool.isEmpty(name)) t.setName(name);
		push(t);
	}

	/**
	 * Static method push will create a JobQueue instance if it does not already exist and enqueue a Thread<br/>
	 * Is will start the job if the thread pool has an available worker or none
	 * 
	 * @param job the job (thread) to enqueue
	 */
	public static void push(Thread job) {
		if(job == null) return;

		// Read on every push, default 10. Zero or less starts the job directly without queueing.
		// An existing instance keeps the size it was created with.
		int poolSize = Grant.getSystemAdmin().getIntParameter("ASYNC_POOL_SIZE", 10);
		if(poolSize <= 0) {
			job.start();
		} else {
			JobQueue q;
			synchronized (JobQueue.class) {
				if(INSTANCE == null) INSTANCE = new JobQueue(poolSize);
				q = INSTANCE;
			}
			q.enqueue(job);
		}
	}

	/**
	 * Enqueue a job (thread) in the queue
	 * 
	 * @param job the job (thread) to enqueue
	 */
	private void enqueue(Thread job) {
		// Lock the queue while adding a scheduled job
		synchronized (queue) {
			queue.addLast(job);
			capacity();
			// Wakes waiting workers once the job is in place; jobs are taken first in, first out.
			queue.notifyAll();
		}
	}

	/**
	 * Check pool capacity and start a new worker if necessary
	 */
	private void capacity() {
		// Runs with the queue lock held. Dead workers are replaced in place, so at most max
		// workers exist.
		for (int i = 0; i < workers.size(); i++) {
			if (!workers.get(i).isAlive()) {
				PoolWorker w = new PoolWorker(i);
				workers.set(i, w);
				w.start();
			}
		}
		if (workers.size() >= max) return;

		// Count running workers
		int running = 0;
		for (int i = 0; i < workers.size(); i++) {
			if (workers.get(i).busy)
				running++;
		}

		// If the queue is lengthy then increase the number of workers if possible
		while (workers.size() < max && workers.size() - running < queue.size()) {
			PoolWorker w = new PoolWorker(workers.size());
			workers.add(w);
			w.start();
		}
	}

	/**
	 * PoolWorker class
	 */
	private class PoolWorker extends Thread {

		private volatile boolean busy = false;

		/**
		 * Constructor
		 * @param id worker id
		 */
		public PoolWorker(int id) {
			String app = Globals.getApplicationName();
			// E.g. "LanvonoPoolWorker-0-" plus the application name, or no suffix when that
			// name is empty; stopWorker and interruptAllThreads find workers by this name.
			setName("LanvonoPoolWorker-" + id + (Tool.isEmpty(app) ? "" : "-" + app));
		}
		
		/**
		 * Wait for at least one job to execute
		 * @return thread
		 * @throws InterruptedException
		 */
		private Thread waitForJob() throws InterruptedException {
			Thread thread = null;
			// Wait for a job
			synchronized (queue) {
				// Loops because another worker may take the job first or the wait may end
				// spuriously.
				while (queue.isEmpty()) {
					queue.wait();
				}
				// Get the job from the top of the queue
				try { 
					thread = queue.removeFirst(); 
				} catch (NoSuchElementException e) {
					thread = null; //Queue is empty
				}
				busy = thread != null;
			}
			return thread;
		}
		
		/**
		 * Start thread
		 * @param t thread
		 */
		private void startJob(Thread t) {
			if (t == null)
				return;
			t.start();
		}

		@Override
		public void run() {
			AppLog.info(getClass(), "run", "Worker "+getName()+" has been started.", null);
			
			// Processing infinite loop, interrupted when needed
			try {
				while (true) {
					// The job runs on its own thread; the worker waits for the job to end before
					// taking the next one.
					Thread job = waitForJob();
					startJob(job);
					if (job != null) job.join();
					busy = false;
				}
			} catch (InterruptedException e) {
				AppLog.info(getClass(), "run", "Worker "+getName()+" has been stopped.", null);
				// Restores the interrupt flag after logging; the worker thread then ends.
				Thread.currentThread().interrupt();
			}
		}
	}
}
