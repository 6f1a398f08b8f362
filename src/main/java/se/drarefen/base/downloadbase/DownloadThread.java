/*
 * Runs one background worker that takes download tasks from a blocking queue and drives each one
 * through prepare, execute and onReset passes over a shared Apache HTTP client. On its first call
 * connect builds the client with timeouts and credentials for an auth index; later calls pick up
 * the auth scheme negotiated so far. execute then adds a digest Authorization header up front when
 * a digest scheme is known. stopThread puts a stop marker at the head of the queue, and run shuts
 * the client down when its loop ends, also on an exception.
 */
package se.drarefen.base.downloadbase;

import android.app.Service;
import android.net.Uri;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultTargetAuthenticationHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class DownloadThread extends Thread
{
  /**
   * Wraps a task together with its outcome; the no-argument form carries no task and serves only
   * as the queue's stop marker.
   */
  public static final class QueueItem
  {
    public final DownloadTask request;

    protected boolean done; // successfully processed
    protected Exception error; // failure if done = false
    
    public QueueItem(DownloadTask request)
    {
      this.request = request;
      
      // done starts true and is cleared by run only when the task throws.
      done = true;
      error = null;
    }
    
    public QueueItem()
    {
      request = null;
    }
  }
  
  /**
   * Whenever the default selection picks "basic", this handler returns a fresh DigestScheme
   * instead; any other scheme passes through unchanged.
   */
  protected static final class DigestPreferringHandler extends
    DefaultTargetAuthenticationHandler
  {
    @Override
    public final AuthScheme selectScheme(Map<String, Header> map,
                                         HttpResponse response,
                                         HttpContext context)
      throws AuthenticationException
    {
      AuthScheme scheme = super.selectScheme(map, response, context);
      if(scheme.getSchemeName().equals("basic"))
        scheme = new DigestScheme();
      return scheme;
    }
  }
  
  protected static final class DigestHttpClient extends DefaultHttpClient
  {
    public DigestHttpClient(HttpParams httpParams)
    {
      super(httpParams);
    }

    @Override
    protected final AuthenticationHandler createTargetAuthenticationHandler()
    {
      return new DigestPreferringHandler();
    }

    /**
     * Routes requests through the platform's default ProxySelector, so system proxy settings
     * apply.
     */
    @Override
    protected final HttpRoutePlanner createHttpRoutePlanner()
    {
      return new ProxySelectorRoutePlanner(getConnectionManager().getSchemeRegistry(),
        ProxySelector.getDefault());
    }
  }

  /**
   * FIFO of queue items guarded by the object monitor; put and stop wake a thread blocked in take.
   */
  protected static final class TaskQueue
  {
    protected final ArrayList<DownloadThread.QueueItem> entries =
      new ArrayList<QueueItem>(2);
    
    final DownloadThread.QueueItem stopEntry = new DownloadThread.QueueItem();

    protected boolean running = true; // writes are synchronized
    protected int count = 0;
    
    public TaskQueue() {
    }

    /**
     * Waits at most once when empty, so an interrupt or a wakeup with no item returns null, which
     * run skips before taking again.
     */
    public final synchronized DownloadThread.QueueItem take()
    {
      DownloadThread.QueueItem entry;
      if(entries.size() > 0)
        entry = entries.remove(0);
      else
      {
        try
        {
          wait();
        }
        catch(InterruptedException e)
        {
        }
        
        if(entries.size() > 0)
          entry = entries.remove(0);
        else
          entry = null;
      }
      return entry;
    }
    
    public final synchronized void put(DownloadThread.QueueItem entry)
    {
      entries.add(entry);
      notify();
    }
    
    /**
     * The marker goes to index 0 so run sees it next; tasks queued behind it are never taken.
     */
    public final synchronized void stop()
    {
      if(count == 0)
        count = 0;
      
      running = false;
      entries.add(0, stopEntry);
      notify();
    }
    
    public final synchronized boolean isRunning()
    {
      return running;
    }
    
    public final synchronized int getCount() { return count; }
  }

  private static final String artWordsPassword = "ARTWORDS_PASSWORD_PLACEHOLDER";

  private static final String libreWordsPassword = "LIBREWORDS_PASSWORD_PLACEHOLDER";

  private static final String artWordsDesignerPassword = "ARTWORDS_DESIGNER_PASSWORD_PLACEHOLDER";

  private static final String libreWordsDesignerPassword = "LIBREWORDS_DESIGNER_PASSWORD_PLACEHOLDER";

  private static final String pictagridPassword = "PICTAGRID_PASSWORD_PLACEHOLDER";

  private static final String ikkvoldPassword = "IKKVOLD_PASSWORD_PLACEHOLDER";

  /**
   * Maps auth index 0 to 5 to a fixed user name and password; any other index gives null.
   */
  private static Credentials getCredentials(int authIndex)
  {
    UsernamePasswordCredentials creds;
    switch(authIndex)
    {
    case 0:
      creds = new UsernamePasswordCredentials("LibreWords", libreWordsPassword);
      break;
    case 1:
      creds = new UsernamePasswordCredentials("ArtWords", artWordsPassword);
      break;
    case 2:
      creds = new UsernamePasswordCredentials("ArtWordsDesigner", artWordsDesignerPassword);
      break;
    case 3:
      creds = new UsernamePasswordCredentials("LibreWordsDesigner", libreWordsDesignerPassword);
      break;
    case 4:
      creds = new UsernamePasswordCredentials("Pictagrid", pictagridPassword);
      break;
    case 5:
      creds = new UsernamePasswordCredentials("Ikkvold", ikkvoldPassword);
      break;
    default:
      creds = null;
    }
    return creds;
  }

  protected final Service service;

  protected final QueueItem pendingEntry = null;
  protected final TaskQueue queue = new TaskQueue();
  
  protected DefaultHttpClient httpClient = null;
  protected BasicHttpContext httpContext = null;
  protected DigestScheme digestScheme;
  protected int authIndex;

  public DownloadThread(Service service)
  {
    this.service = service;
    
    digestScheme = null;
  }
  
  private void releaseEntry(QueueItem entry)
  {
    // Notifies the task with the queue count and drops the digest scheme, so the next task starts
    // without a pre-built Authorization header.
    entry.request.abort(queue.getCount());
    digestScheme = null;
  }
  
  private void shutdownClient()
  {
    if(httpClient != null)
    {
      httpClient.getConnectionManager().shutdown();
      httpClient = null;
      httpContext = null;
    }
  }

  /**
   * Requires a prior connect, since httpClient and httpContext exist only after it. If building
   * the digest header fails, the scheme is dropped and the request is sent without that header.
   */
  public final HttpResponse execute(HttpUriRequest request) throws IOException
  {
    if(digestScheme != null)
    {
      try
      {
        request.addHeader(digestScheme.authenticate(getCredentials(authIndex), request));
      }
      catch(AuthenticationException e)
      {
        digestScheme = null;
      }
    }
    return httpClient.execute(request, httpContext);
  }

  public final void stopThread()
  {
    queue.stop();
  }

  /**
   * Only the first call creates the client and records authIndex. Later calls ignore the passed
   * index and uri, and instead adopt the scheme stored in the context's target auth state from
   * earlier requests.
   */
  public final void connect(Uri uri, int authIndex)
  {
    if(httpClient == null)
    {
      BasicHttpParams params = new BasicHttpParams();
      // 60 seconds to open a connection and 30 seconds between reads.
      HttpConnectionParams.setConnectionTimeout(params, 60000);
      HttpConnectionParams.setSoTimeout(params, 30000);
      httpClient = new DigestHttpClient(params);
      httpContext = new BasicHttpContext();

      this.authIndex = authIndex;
      // Credentials are bound only to this uri's host and port.
      httpClient.getCredentialsProvider().setCredentials(
        new AuthScope(uri.getHost(), uri.getPort()),
        getCredentials(authIndex));
    }
    else
    {
      AuthState authState = (AuthState)httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
      AuthScheme authScheme = authState.getAuthScheme();
      if(authScheme != null)
      {
        this.digestScheme = (DigestScheme)authScheme;
      }
      else
        digestScheme = null;
    }
  }

  public final void enqueue(DownloadTask request)
  {
    QueueItem entry = new QueueItem(request);
    queue.put(entry);
  }
  
  @Override
  public final void run() 
  {
    try
    {
      while (true) 
      {
        QueueItem entry = queue.take();
        
        if(entry == queue.stopEntry)
          break;
        
        if (entry != null) 
        {
          try
          {
            // prepare decides whether the task wants another pass; within a pass, execute repeats
            // while it returns true and no stop was requested, and onReset runs between passes.
            while(queue.isRunning() && entry.request.prepare()) 
            {
              while(entry.request.execute(this) && queue.isRunning());
  
              entry.request.onReset();
            }

            entry.done = true;
          }
          catch (Exception e) 
          {
            // A failing task records its exception, and the loop moves on to the next task.
            entry.done = false;
            entry.error = e;
          }
          finally
          {
            releaseEntry(entry);
          }
        }
      }
    }
    finally
    {
      shutdownClient();
    }
  }
}
