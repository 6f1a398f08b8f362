package se.drarefen.base.downloadbase;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Helper class that encapsulates the actual IO worker loop.
 * 
 *
 */
public abstract class DownloadTask {
	public interface Listener {
		boolean checkRange( int  rangeStart, int rangeEnd );
		
		/**
		 * Implemented by "caller" of the DownloadTask.
		 * 
		 * @return The URI to download
		 */
		Uri getUri();
		
		void onContentType( String text );

		void onDownloadEnd(boolean complete, int phase, IOException e);
	
		/**
		 * @return true if the operation has been cancelled, else false
		 */
		boolean isCancelled();
	}

	
	public static final class AbortException extends IOException { }
	
	protected String path;
	protected InputStream input;
	protected FileOutputStream output;
	protected boolean complete;
	protected int downloaded, contentLength, phase, resumeOffset, totalSize;

	protected HttpEntity entity;
	protected byte[] buffer;
	protected URL url;
	protected int retryDelay, retryCount;
		
	protected final Listener listener;

	protected boolean failed;

	protected final int authIndex;
	
	public DownloadTask( String filename, Listener listener, int authIndex ) {
		phase = 0;
		path = filename;
		this.listener = listener;
		input = null;
		output = null;
		complete = false;
		entity = null;
		downloaded = 0;
		buffer = null;
		failed = false;
		this.authIndex = authIndex;
		resumeOffset = 0;
		totalSize = Integer.MAX_VALUE;
		retryDelay = 0;
		retryCount = 0;
	}

	
	/**
	 * Takes the total after '/' in Content-Range, skipping spaces. For example, "bytes
	 * 100-199/1000" gives 1000. Returns 0 when the header or the '/' is absent, or nothing follows
	 * it.
	 */
	private final static int parseTotalLength( HttpResponse response ) {
		int totalLen = 0;
		final Header hContentRange = response.getFirstHeader( "Content-Range" );
		if ( hContentRange != null ) {
			String range = hContentRange.getValue();
			int pos = range.indexOf( '/' );
			if ( pos >= 0 ) {
				int len = range.length();
				for ( ++pos; pos < len; ++pos )
					if ( range.charAt(pos) != ' ' )
						break;
				if ( pos < len )
					totalLen = Integer.parseInt( range.substring(pos) );
			}
		}
		return totalLen;
	}
	
	
	/**
	 * Obtains a properly formatted HTTP request for the download.
	 * 
	 * Must be implemented by concrete subclasses
	 */
	public abstract HttpUriRequest buildRequest( Uri uri );
	
	
	/**
	 * Records the phase, releases the entity, closes output and deletes the partial file, then
	 * closes input before reporting. Setting failed stops a later abort from reporting a second
	 * time.
	 */
	private final void fail( int phase, IOException e ) {
		this.phase = phase;
		if ( entity != null ) {
			try {
				entity.consumeContent();
			} catch (IOException e2) {
			}
			entity = null;
		}
		buffer = null;
		onFinished();
		if ( output != null ) {
			try {
				output.close();
			} catch (IOException e2) {
			} finally {
				output = null;
			}
			new File( path ).delete();			
		}
		if ( input != null ) {
			try {
				input.close();
			} catch (IOException e2) {
			} finally {
				input = null;
			}			
		}
		complete = false;
		if ( listener != null )
			listener.onDownloadEnd( complete, phase, e );
		failed = true;
	}
	
	
	/**
	 * The first call seeds the delay from the bytes downloaded; each call halves it, with a floor
	 * of 5000. For example, 40000 downloaded gives 20000, then 10000, 5000, 5000. Ten retries are
	 * allowed; the eleventh call returns false.
	 */
	private final boolean shouldRetry() {
		if ( retryDelay == 0 )
			retryDelay = downloaded;
		retryDelay = retryDelay / 2;
		if ( retryDelay < 5000 )
			retryDelay = 5000;
		retryCount ++;
		return retryCount <= 10;
	}
	
	
	/**
	 * Passing 0 keeps the current phase. The file is deleted before its stream is closed, and the
	 * end is reported only if fail has not already reported it.
	 */
	public final void abort( int explicitPhase ) {
		final int phase = explicitPhase != 0 ? explicitPhase : this.phase;
		if ( input != null ) {
			try {
				input.close();
			} catch (IOException e) {
			} finally {
				input = null;
			}
		}
		if ( output != null ) {
			new File( path ).delete();	
			try {
				output.close();
			} catch (IOException e) {
			} finally {
				output = null;
			}
		}
		if ( !failed )
			if ( listener != null )
				listener.onDownloadEnd( complete, phase, null );
	}

	
	/**
	 * Performs an implementation-specific preparation of the data needed
	 * for the download.
	 */
	public abstract boolean prepare();
	
	
	/**
	 * Performs a single iteration of the download I/O loop.
	 * 
	 * @param client The client used to connect and send the request
	 * 
	 * @return true on success; false if the download has completed, been canceled or an error occured
	 * @throws IOException
	 */
	public final boolean execute( DownloadThread client ) throws IOException {
		// The connection is opened only when the subclass reports ready; otherwise this call only
		// continues reading.
		if ( isReady() ) {
			try {
				final Uri uri = listener.getUri();
				url = new URL( uri.toString() );
				// phase records the step reached so far and is passed along with any failure.
				phase = 10;
				client.connect( uri, authIndex );
				HttpResponse response = client.execute( buildRequest(uri) );
				StatusLine statusLine = response.getStatusLine();
				final int statusCode = statusLine.getStatusCode();
				if ( statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL ) {
					entity = response.getEntity();
					Header hContentType = entity.getContentType();
					if ( hContentType != null )
						listener.onContentType( hContentType.getValue() );
					input = entity.getContent();
					buffer = new byte[5000];
					phase = 13;
					// HttpEntity reports a negative length when it is unknown. The completion test
					// below treats -1 as "read to end of stream".
					contentLength = (int) entity.getContentLength();
					// For a partial response the full size comes from Content-Range; otherwise it
					// is the body length.
					if ( statusCode == HttpURLConnection.HTTP_PARTIAL )
						totalSize = parseTotalLength( response );
					else
						totalSize = contentLength;
					phase = 11;
					if ( listener != null )
						if ( !listener.checkRange( resumeOffset, totalSize ) ) {
							fail( 20, null );				
							return false;
						}
				} else {
					// 416: the requested range starts at the end of an already complete file
					if ( statusCode != 416 || resumeOffset <= 0 || totalSize != Integer.MAX_VALUE ) {
						entity = response.getEntity();
						fail(
							phase,
							new IOException( statusLine.getReasonPhrase() )
							);						
					} else {
						totalSize = resumeOffset;
						complete = true;
						buffer = null;
						onFinished();
					}
					return false;
				}
			} catch ( SocketTimeoutException e ) {
				// Within the retry budget a timeout ends this attempt through onFinished without
				// marking the task failed.
				if ( !shouldRetry() ) {
					fail( phase, e );
					throw e; 
				} else {
					onFinished();
					return false;
				}
			} catch ( AbortException e ) {
				fail( 20, null );
				return false;
			} catch ( IOException e ) {
				fail( phase, e );
				throw e;
			}
		}
		if (input != null) {
			try {
				phase = 11;
				int read = input.read( buffer );
				if ( read != -1 ) {
					downloaded += read;
					// The range is checked against the absolute file position before anything is
					// written.
					if ( listener != null && !listener.checkRange( resumeOffset + downloaded, totalSize ) ) {
						fail( 20, null );
						return false;
					}
					if ( output == null ) {
						phase = 15;
						// The file is opened lazily on the first data, so an empty body creates no
						// file. It is opened in append mode when resuming, so bytes continue the
						// existing part.
						output = new FileOutputStream( path, resumeOffset > 0 );
					}
					phase = 16;
					output.write( buffer, 0, read );
				} else if ( contentLength != -1 && downloaded != contentLength )
					// The stream ended before the declared length arrived.
					throw new IOException( "Connection closed early" );
				// Done when the byte count reaches the declared length, or when the length is
				// unknown and the stream has ended.
				if ( downloaded == contentLength || contentLength == -1 && read == -1 ) {
					phase = 12;
					input.close();
					input = null;
					if (output != null) {
						phase = 17;
						output.close();
						output = null;
					}
					phase = 1;
					complete = true;
					if ( entity != null ) {
						entity.consumeContent();
						entity = null;
					}
					buffer = null;
					onFinished();
					return false;
				}
			} catch ( SocketTimeoutException e ) {
				// Within the retry budget a read timeout falls through to return true, so the next
				// call reads again.
				if ( !shouldRetry() ) {
					fail( phase, e );
					throw e;
				}
			} catch ( IOException e ) {
				fail( phase, e );
				throw e;
			}
		}
		return true;
	}
	
	
	public abstract void onReset();
	
	/**
	 * Must return TRUE by concrete implementations when the task is ready to open its connection.
	 */
	public abstract boolean isReady();

	
	/**
	 * Hook method that gets invoked when the download ends or has to be restarted.
	 * 
	 * Concrete implementations can do any cleanup required.
	 */
	public abstract void onFinished();
	
}
