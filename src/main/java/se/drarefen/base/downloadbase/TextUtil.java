package se.drarefen.base.downloadbase;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Array;

/**
 * Class with static helper methods 
 *
 */
public final class TextUtil {

	/**
	 * A pre-sized StringBuilder containing the given number of whitespace characters.
	 * 
	 * @param offset The number of leading whitespace characters in the StringBuilder
	 * 
	 * @return The StringBuilder
	 */
	public static StringBuilder indent( int offset ) {
		// Appends spaces in blocks of 50, then 10, then singles. For example, 63 gives one
		// 50-block, one 10-block and 3 spaces. A negative offset throws from the StringBuilder
		// constructor.
		StringBuilder sb = new StringBuilder( offset );
		while ( offset > 50 ) {
			sb.append("                                                  ");
			offset -= 50;
		}
		while ( offset > 10 ) {
			sb.append("          ");
			offset -= 10;
		}
		for ( int  i = 0; i < offset; ++i )
			sb.append(' ');
		return sb;
	}

	
	/**
	 * Replaces the first occurence of &quot;pattern&quot; in StringBuilder &quot;sb&quot; with &quot;replacement&quot;,
	 * or does nothing if not found.
	 * 
	 * @param sb
	 * @param pattern
	 * @param replacement
	 */
	public static void replaceText( StringBuilder sb, String pattern, String replacement ) {
		// Only the first match is replaced.
		int pos = sb.indexOf( pattern );
		if ( pos >= 0 ) {
			sb.replace( pos, pos + pattern.length(), replacement );
		}
	}

	
	/**
	 * Helper object class that allows synchronized waiting for the completion of multiple threads of execution.
	 * 
	 * @param <T> The java class of the results that the wrapped pending operations generate.
	 */
	public abstract static class CompletionGroup<T> {
		private final int size;
		private final Monitor lock;
		private T[] results;
		public final boolean[] requested, received;
		
		public CompletionGroup( Class<T> theClass, Monitor lock ) {
			// The group holds exactly one slot, so index must be 0.
			size = 1;
			this.lock = lock;
			requested = new boolean[size];
			received = new boolean[size];
			results = (T[]) Array.newInstance( theClass, 1 );
		}
		
		/**
		 * Submits the result for a completed operation.
		 * 
		 * @param index The index of the operation in the group (0-based)
		 * @param result The result of the operation
		 */
		public final void put( int index, T result ) {
			// Holding the monitor object is required because Monitor.signal may call notify on it.
			synchronized ( this.lock.lock ) {
				results[index] = result;
				received[index] = true;
				// Completion needs requested and received to agree for every slot. The requested
				// flag therefore has to be set before put, or the group never completes.
				boolean done = true;
				for ( int i = 0; i < size; ++i )
					if ( requested[i] != received[i] ) {
						done = false;
						break;
					}
				if ( done ) {
					onComplete( results );
					this.lock.signal();
				}
			}
		}
				
		public abstract void onComplete( T[] results );
	}

	
	/**
	 * Sends one message when every slot has completed equal to pending. A fresh instance sends
	 * immediately. markDone alone leaves a slot unequal (completed true, pending false) until
	 * markPending is called for it.
	 */
	public final static class HandlerSignal {
		private final Handler handler;
		public Object tag;
		private final int count;
		public final boolean completed[];
		public final boolean pending[];
		private final int whatCode;
		
		/**
		 * @param handler Owner handler
		 */
		public HandlerSignal( Handler handler ) {
			this.handler = handler;
			whatCode = BIG_SIGNAL;
			count = 2;
			this.completed = new boolean[count];
			this.pending = new boolean[count];
		}

		public final void markDone( int n ) {
			pending[n] = false;
			completed[n] = true;
		}

		public final boolean trySend() {
			boolean sent = false;
			boolean done = true;
			for ( int i = 0; i < count; ++i )
				if ( completed[i] != pending[i] ) {
					done = false;
					break;
				}
			if ( done ) {
				// what is BIG_SIGNAL, arg1 and arg2 are 0, and obj is tag.
				Message msg = handler.obtainMessage( whatCode, 0, 0, tag );
				handler.sendMessage( msg );
				sent = true;
			}
			return sent;
		}
		
		public final boolean markPending( int n ) {
			pending[n] = true;
			return trySend();
		}
	}

	
	/**
	 * Useful and simple lock of classes that spend lots of time waiting for some event or condition to occur. 
	 *
	 */
	public final static class Monitor {
		public final Object lock;
		public boolean signal;
		boolean waiting;

		public Monitor( Object lock ) {
			this.lock = lock;
			waiting = false;
			signal = false;
		}
		
		/**
		 * notify only when a thread is waiting. Otherwise the flag keeps the signal for the next
		 * await.
		 */
		public final void signal() {
			if ( !signal )
				signal = true;
			if ( waiting )
				lock.notify();
		}

		/**
		 * Consumes a pending signal. It waits once, without looping, and returns false if woken by
		 * reset or without a signal.
		 */
		public final boolean await() throws InterruptedException {
			if ( signal ) {
				signal = false;
				return true;
			} else {
				waiting = true;
				try {
					lock.wait();
				} finally {
					waiting = false;
				}
				if ( signal ) {
					signal = false;
					return true;
				}
			}
			return false;
		}

		/**
		 * Clears any pending signal and wakes a waiter, whose await then returns false.
		 */
		public final void reset() {
			if ( signal ) signal = false;
			if ( waiting )
				lock.notify();
		}
	}

	
	private final static int BIG_SIGNAL = 2;
}
