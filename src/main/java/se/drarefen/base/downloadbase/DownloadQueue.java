/*
 * Runs a worker thread that gathers requests in one of two lists while the other list is handed to
 * a client callback as a batch. Producers call enqueue or enqueueItem, which add to whichever list
 * is currently being filled. The worker swaps the lists, posts the full one through ResultPoster,
 * and then blocks on its Signal until the poster has drained that batch. shutdown clears the
 * running flag and wakes both waits so that the thread can exit.
 */
package se.drarefen.base.downloadbase;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The actual file download queue.
 *
 */
public final class DownloadQueue {

	public DownloadThread downloader = null;

	/**
	 * Implemented by the "client" of this class (the application) to get 
	 * progress update information as well as completion notice.
	 *
	 */
	public interface Callback {
		/**
		 * Called once after a batch in which at least one process call returned nonzero.
		 */
		public void onBatchDone();
		
		/**
		 * 
		 * @param request The Request object the update pertains to
		 * @return Nonzero if the request was treated
		 */
		public int process( DownloadThread.Request request );
		
		public void runOnUiThread( Runnable runnable );
	}
	
	/**
	 * Both references are weak, so the poster does not keep a discarded client or thread alive.
	 */
	public static final class ResultPoster implements Runnable {
		protected final WeakReference<Callback> listener;
		protected final WeakReference<DownloadThread> owner;
		protected ArrayList<DownloadThread.Request> pending;

		public ResultPoster( Callback listener, DownloadThread thread ) {
			this.listener = new WeakReference<Callback>( listener );
			owner = new WeakReference<DownloadThread>( thread );
		}
		
		public final void post( ArrayList<DownloadThread.Request> batch ) {
			pending = batch;
			Callback listener = this.listener.get();
			// Without a listener the batch is drained here, so the worker is still signalled.
			if ( listener != null )
				listener.runOnUiThread( this );
			else
				run();
		}
				
		/**
		 * Removes requests from the front, so the list goes back to the worker empty and ready for
		 * reuse. If no listener remains, the requests are dropped, but the owner thread is still
		 * signalled.
		 */
		public final void run() {
			boolean treated = false;
			for (;;) {
				DownloadThread.Request request = null;
				if ( !pending.isEmpty() )
					request = pending.remove( 0 );
				if (request == null)
					break;
				Callback listener = this.listener.get();
				if ( listener != null && listener.process( request ) != 0 && !treated )
					treated = true;
			}
			if ( treated ) {
				Callback listener = this.listener.get();
				if ( listener != null )
					listener.onBatchDone();
			}
			DownloadThread thread = owner.get();
			if (thread != null)
				thread.signal.set();
		}
	}
	
	/**
	 * Worker thread
	 *
	 */
	public final static class DownloadThread extends Thread {
	
		// (sync)
		protected final ArrayList<Request> frontQueue, backQueue;		

		// (volatile)
		protected volatile ArrayList<Request> activeQueue;		

		protected ResultPoster poster;

		volatile boolean running;
		
		final Signal signal;
		
		public DownloadThread( Callback listener ) {
			running = true;
			frontQueue = new ArrayList<Request>(10);
			backQueue = new ArrayList<Request>(10);
			activeQueue = frontQueue;
			poster = new ResultPoster( listener, this );
			signal = new Signal();
		}
		
		
		/**
		 * Stops the asynchronous worker thread and waits for it to end.
		 */
		public final void shutdown() {
			synchronized( this ) {
				running = false;
				notify();
			}
			signal.set();
			try { join(); } catch (InterruptedException e) {}
		}

		
		public final void enqueue( String url, int offset, int rangeEnd ) {
			boolean add = true;
			synchronized( this ) {
				int len = activeQueue.size();
				// Merging only starts once more than 10 requests are waiting. For example, with 11
				// queued and the last one a DOWN request for the same url, enqueue(url, 100, 200)
				// changes that request's range to 100..200 instead of adding a twelfth request.
				if ( len > 10 ) {		
					Request lastRequest = activeQueue.get( len - 1 );
					if ( lastRequest.type == Request.DOWN
							&& url.equals( lastRequest.url ) ) {
						add = false;
						lastRequest.start = offset;
						lastRequest.end = rangeEnd;
					}
				}
			}				
			if ( add )
				enqueueItem( new Request( url, offset, rangeEnd ) );			
		}
		

		public final synchronized void enqueueItem( Request request ) {
			activeQueue.add( request );
			notify();		
		}
		
		
	    public final void run() {
	    	boolean frontActive = true;
	    	
	    	for (;;) {
	    		synchronized( this ) {
	    			activeQueue = frontActive ? frontQueue : backQueue;
	    			// This is a single wait, not a loop. If the thread wakes with nothing queued,
	    			// it falls through, and the isEmpty check below skips the handover.
	    			if ( activeQueue.isEmpty() ) {
		    			try {
		    				if (running) wait();
		    			} catch (InterruptedException e) {
		    				running = false;
		    			}
	    			}
	    		}

	    		if (!running) {
	    			poster = null;
	    			break;
	    		}

    			frontActive = !frontActive;
    			
    			// Producers are redirected to the other list before the filled one is handed over,
    			// so nothing is added to a list the callback is draining.
    			synchronized( this ) {
    				activeQueue = frontActive ? frontQueue : backQueue;
    			}
    			
    			// Hand over the queue that is no longer being filled
    			ArrayList<Request> queue = frontActive ? backQueue : frontQueue; 
		    	
    			if ( !queue.isEmpty() ) {

    				poster.post( queue );
    				
	    			try {
	    				// Blocks until ResultPoster.run sets the signal. An interrupt ends the
	    				// loop on the next pass.
	    				signal.await();
	    			} catch (InterruptedException e) {
	    				running = false;
	    			}
    			}
	    	}
	    }	    
	    
	    
	    public final static class Request {
	    	public static final int DONE = 1, DOWN = 2;
	    	public final int type;
	    	public Intent intent;
	    	public String url;
	    	public int start;
	    	public int end;
			
			public Request( Intent intent ) {
				this.intent = intent;
				type = DONE;
			}
			
			public Request( int type ) {
				this.type = type;
			}

			public Request( String url, int start, int end ) {
				this.type = DOWN;
				this.url = url;
				this.start = start;
				this.end = end;
			}
			
	    }


        protected final static class Signal
        {
        	volatile boolean signaled = false;

            public Signal() { }

            /**
             * set records at most one pending wakeup and await consumes it. A set that comes
             * before the await is therefore not lost, but repeated sets do not add up.
             */
            public final synchronized void set() {
                if (!signaled) {
                    signaled = true;
                    notify();
                }
            }
            
            public final synchronized void await() throws InterruptedException {
                while (!signaled) wait();
                signaled = false;
            }
        }
	}
	
}
