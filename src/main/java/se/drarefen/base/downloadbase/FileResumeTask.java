/*
 * Downloads into a file over resumable passes. The start offset is the length of the file already
 * on disk, each request asks for a byte Range from there, and onReset advances the offset by the
 * bytes received in a pass. prepare decides whether another pass is needed. Once everything has
 * arrived and the listener is cancelled, prepare sends one more pass to the ".plr" file.
 */
package se.drarefen.base.downloadbase;

import android.net.Uri;

import java.io.File;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public final class FileResumeTask extends DownloadTask
{
  protected HttpGet request = null;
  protected boolean resumable;
  protected boolean firstPass = true;

  public FileResumeTask(String fileName, Listener listener, int authIndex)
  {
    super(fileName, listener, authIndex);
    File file = new File(fileName);
    resumable = true;
    // The length of the existing partial file sets the resume point; a missing file gives 0.
    resumeOffset = (int)file.length();
  }

  @Override
  public final HttpUriRequest buildRequest(Uri uri)
  {
    request = new HttpGet(uri.toString());
    if(resumable)
    {
      String rangeSt;
      // A nonzero retryDelay caps the range size. With offset 1000, retryDelay 500 and totalSize
      // 1200, the end 1500 is capped to 1200 and lowered by one, giving "bytes=1000-1199".
      if(retryDelay != 0)
      {
        int endOffset = resumeOffset + retryDelay;
        if(totalSize > 0 && endOffset >= totalSize)
          endOffset = totalSize;
        --endOffset;
        rangeSt = "bytes="
          + String.valueOf(resumeOffset) + "-"
          + String.valueOf(endOffset);
      }
      else
        rangeSt = "bytes=" + String.valueOf(resumeOffset) + "-";
      request.setHeader("Range", rangeSt);
    }
    return request;
  }

  @Override
  public final boolean prepare()
  {
    boolean ok;
    if(resumable)
    {
      downloaded = 0;
      if(resumeOffset < totalSize) // We have not downloaded everything yet?
        ok = true; // Redo the HTTP connection
      else // We've downloaded everything!
      {
        // A completed download resets the size and offsets, so a following ".plr" pass starts from
        // byte 0 with no known total.
        totalSize = Integer.MAX_VALUE;
        resumeOffset = 0;
        retryCount = 0;
        retryDelay = 0;
        
        if(listener.isCancelled())
        {
          request = null;
          
          // One more pass fetches the confirmation into the ".plr" file, which DownloadStore
          // reads for a halted task; the downloaded file keeps its name.
          path = DownloadService.toPlrFileName(path);
          ok = true;
        }
        else
          ok = false;
      }
    }
    else if(firstPass)
    {
      // A non-resumable task gets exactly one request.
      firstPass = false; // Allow one request on a non-resumable connection
      ok = true;
    }
    else
      ok = false;
    return ok;
  }

  @Override
  public final void onReset()
  {
    resumeOffset += downloaded;
  }

  @Override
  public final boolean isReady()
  {
    // True once no request is held, that is after onFinished or after the switch to the ".plr"
    // pass.
    return (request == null);
  }

  @Override
  public final void onFinished()
  {
    request = null;
  }
}
