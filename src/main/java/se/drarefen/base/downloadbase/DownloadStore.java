/*
 * Keeps the pack index file "main.properties" in step with finished downloads. The constructor
 * loads the file and the status counter. handleMessage merges each completed task into the
 * registry's pack map and into the properties, and save writes the file back only when something
 * changed. A task with the list id is parsed as a version-3 list of "|"-separated rows, where each
 * row becomes a new entry or merges localized names into an existing one. Any other task is taken
 * as a single pack file, which may first be screened by its first text line. Status numbers are
 * drawn from count, which after construction only grows.
 */
package se.drarefen.base.downloadbase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

public final class DownloadStore
{
  protected final PackRegistry storage;
  protected final File propertiesFile;
  protected final Properties properties;
  
  /**
   * Highest status number handed out so far; it is stored under "count" and is the base for the
   * next new pack's status.
   */
  protected int count;
  
  /**
   * Set whenever the properties change; save writes nothing to disk while this is false.
   */
  protected boolean dirty;
  protected boolean hasEntries;
  /**
   * Outcome of the last header check, but also set true for clean single-pack tasks and for mode 2
   * tasks without any check.
   */
  protected boolean formatValid;
  
  public DownloadStore(PackRegistry storage)
  {
    this.storage = storage;
    
    propertiesFile = new File(storage.directory, "main.properties");
    properties = PackRegistry.loadProperties(propertiesFile);
    
    count = Integer.parseInt(properties.getProperty("count", "0"));
    
    dirty = false;
    hasEntries = false;
    formatValid = false;
  }
  
  /**
   * Returns only the first line of the task's file, read as Latin-1, or null on a read error; a
   * halted task is read from its ".plr" name. The finally block deletes the file in every case, so
   * a caller cannot reread it.
   */
  private static String readFirstLine(DownloadService.DownloadTask task)
  {
    String line;
    BufferedReader reader = null;
    InputStream in = null;

    String fileName = task.halted ? DownloadService.toPlrFileName(task.fileName) : task.fileName;
    File file = new File(fileName);
    try
    {
      in =  new FileInputStream(file);
      reader = new BufferedReader(new InputStreamReader(in, "latin1"), 200);
      line = reader.readLine();
    }
    catch(IOException e)
    {
      line = null;
    }
    finally
    {
      if(reader != null)
      {
        try { reader.close(); }
        catch(IOException e) {}
      }
      if(in != null)
      {
        try { in.close(); }
        catch(IOException e) {}
      }
      file.delete();
    }
    return line;
  }
  
  /**
   * Accepts only "v=3": "v=3" sets formatValid true, while "v=2" or null set it false. A
   * non-numeric suffix such as "v=x" throws NumberFormatException out of this method, because only
   * the null and prefix tests run before parseInt.
   */
  private boolean checkHeader(String line)
  {
    boolean ok;
    if(line != null && line.startsWith("v=") && Integer.parseInt(line.substring(2)) == 3)
    {
      formatValid = true;
      ok = true;
    }
    else
    {
      formatValid = false;
      ok = false;
    }
    return ok;
  }
  
  /**
   * count is always copied into the properties, but the file is rewritten only when dirty is set.
   */
  public final void save() throws IOException
  {
    // Save main indexer data
    properties.setProperty("count", String.valueOf(count));
    if(dirty)
      PackRegistry.storeProperties(properties, propertiesFile);
  }
  
  public final void handleMessage(DownloadService.DownloadTask task, String language, DownloadApplication parent)
  {
    if(task.id.equals("se.drarefen.alfagrid.LIST"))
    {
      storage.markLoaded();
      // Merge localized names
      String fileName = task.fileName;
      String locale = task.lang;
      BufferedReader reader = null;
      File file = new File(fileName);
      boolean packsAdded = false;
      InputStream in = null;
      // New packs in this list are numbered after count, so with count 5 the first new pack gets
      // status 6 and the next gets 7.
      int entryIndex = count;
      
      try
      {
        in = new FileInputStream(file);
        reader = new BufferedReader(new InputStreamReader(in, "latin1"), 8192);
      
        String line;
        line = reader.readLine();
        // A missing or wrong header ends the merge early; the finally block still closes the
        // streams and deletes the list file.
        if(!checkHeader(line))
          return;
      
        while ((line=reader.readLine()) != null) 
        {
          DownloadEntry entry = null;
          
          String[] parts = line.split("\\|");
          // This local shadows the count field and holds only the number of fields in the row.
          int count =  parts.length;

          // A row needs a key, a localized name and a size, plus an optional category.
          // "abc|Name|1200|kids" gives size 1200 and category "kids"; "abc||1200" or a row with
          // five fields is skipped.
          if((count == 3 || count == 4) && parts[0].length() > 0 && parts[1].length() > 0 && parts[2].length() > 0)
          {
            int size;
            try
            {
              size = Integer.parseInt(parts[2]);
            }
            catch(NumberFormatException e)
            {
              // A non-numeric size drops only this row, and the loop goes on with the next line.
              continue;
            }
            entry = new DownloadEntry(parts[0], PackRegistry.buildGetUri(storage.host, parts[0]), size);
            entry.putLocalized(locale, parts[1]);
            
            if(count > 3 && parts[3].length() > 0)
              entry.setCategory(parts[3]);
          }
          
          if(entry != null)
          {
            DownloadEntry oldEntry = storage.packs.get(entry.getKey());
            // An unknown key becomes a new pack: it is stored in the map, given the next status
            // number and written to the properties.
            if(oldEntry == null)
            {
              storage.packs.put(entry.getKey(), entry);
              ++entryIndex;
              entry.setStatus(entryIndex);
              PackRegistry.writePack(properties, entry);
              if(!dirty)
                dirty = true;
              if(!hasEntries)
                hasEntries = true;
              if(!packsAdded)
                packsAdded = true;
            }
            else
            {
              // For a known key only the localized names are merged, and the properties are
              // rewritten only when the merge reports a change.
              boolean changed = oldEntry.mergeLocalized(entry);
              if(changed)
              {
                PackRegistry.writePack(properties, oldEntry);
                if(!dirty)
                  dirty = true;
                if(!hasEntries)
                  hasEntries = true;
              }
            }
          }
        }
      }
      catch(IOException e)
      {
      }
      finally
      {
        // The field is updated only when a new pack was added, also when a read error ended the
        // merge, so status numbers already handed out are not handed out again.
        if(packsAdded)
          count = entryIndex;
        if(reader != null)
        {
          try { reader.close(); }
          catch(IOException e) {}
        }
        if(in != null)
        {
          try { in.close(); }
          catch(IOException e) {}
        }
        file.delete();
      }
    }
    else switch(task.mode)
    {
    default:
      boolean clean;
      String name = null;
      // For a plain-text download the first line decides the path. A halted task resolves a
      // display name from it and is stored; otherwise the line is only checked as a header and no
      // pack is stored.
      if(task.contentType != null && task.contentType.equals("text/plain"))
      {
        String line = readFirstLine(task);
        if(task.halted)
        {
          name = parent.resolveName(line);
          clean = true;
        }
        else
        {
          clean = false;
          checkHeader(line);
        }
      }
      else
        clean = true;

      if(clean)
      {
        formatValid = true;
        // Retrieve pack based info
        String fileName = task.fileName;
        // Defaults to the next unused status; an existing entry that is not cached keeps its own
        // status unless that status is -1.
        int currentStatus = count + 1;

        // Only the last path segment is kept as the entry's file name.
        int slashPos = fileName.lastIndexOf('/');
        if(slashPos >= 0)
          fileName = fileName.substring(slashPos + 1);
        DownloadEntry entry = storage.packs.get(task.id);
        if(entry != null)
        {
          if(!entry.isCached())
          {
            int oldStatus = entry.getStatus();
            if(oldStatus != -1)
              currentStatus = oldStatus;
          }
          entry.update(task.uri, fileName, currentStatus, name);
        }
        else
          entry = new DownloadEntry(task.id, task.uri, fileName, false, 0, currentStatus, name);
        try
        {
          HashMap<String, DownloadEntry> map = new HashMap<String, DownloadEntry>();
          // readMainEntries fills map from the pack file; the entry is put into the registry
          // before mergePacks combines the map with it.
          LanguageSet[] languages = storage.readMainEntries(null, entry, language, map);
          storage.packs.put(task.id, entry);
          storage.mergePacks(languages, map, true);

          PackRegistry.writePack(properties, entry);
          if(currentStatus > count)
            count = currentStatus; // Keep the largest so far

          if(!dirty)
            dirty = true;
        }
        catch(IOException e)
        {
          // On a read failure the downloaded file is removed, and the properties, count and dirty
          // are left as they were.
          new File(task.fileName).delete();
        }
      }
      break;

    // Mode 2 tasks discard their file without touching the index.
    case 2:
      formatValid = true;
      new File(task.fileName).delete();
      break;
    }
  }

  /**
   * Removes the pack's "filename" property, deletes its file and clears its sources. dirty is set
   * and true returned only when a property was actually removed.
   */
  public final boolean saveEntry(DownloadEntry entry)
  {
    boolean deleted = PackRegistry.removeProperty(properties, "filename", entry.getKey());
    entry.deleteFile(storage.getDirectory());
    entry.sources.clear();
    if(deleted && !dirty)
      dirty = true;
    return deleted;
  }

  public final boolean getHasEntries()
  {
    return hasEntries;
  }
}
