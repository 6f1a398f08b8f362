/*
 * Random-access reader for a ZIP file's central directory. open finds the end record by scanning
 * backwards from the end of the file in growing windows, seeks to the central directory and reads
 * totalEntries headers into entries, keyed by name in archive order. The little-endian read
 * methods and seekTo share one file pointer, and CentralFileHeader and EndOfCentralDirectory parse
 * through them, so each read starts where the previous one stopped.
 */
package se.drarefen.books.ikkvold;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;

public class ZipReader
{
    public String path;

    RandomAccessFile file;

    long length;

    EndOfCentralDirectory endRecord;

    /**
     * Counts positions examined while searching for the end record.
     */
    int scanned;

    /**
     * A name that occurs twice keeps the later header.
     */
    final LinkedHashMap<String, CentralFileHeader> entries;

    static Logger logger;

    private ZipReader(String path) throws IOException
    {
        entries = new LinkedHashMap<String, CentralFileHeader>();
        this.scanned = 0;
        this.path = path;

        file = new RandomAccessFile(new File(this.path), "r");
        length = file.length();       
    }

    /**
     * Windows of 256, 512 and so on up to 65536 bytes are read from the end, each capped at the
     * file length. Example: a 1000-byte file is tried with 256 and 512 bytes, then 1024 is capped
     * to 1000, the whole file, and the search stops if that misses too. Any failure is printed and
     * the reader is returned with the entries read so far.
     */
    public static ZipReader open(String path) throws IOException
    {
        ZipReader result = new ZipReader(path);
        try
        {
            int bufLen = 256;
            while (bufLen <= 65536)
            {
                bufLen = (int)Math.min(result.length, bufLen);
                byte[] buf = new byte[bufLen];
                result.file.seek(result.length - bufLen);
                result.file.readFully(buf);
                // Starts 22 bytes before the window's end, the size of an end record with no
                // comment, and moves toward the start, so the match nearest the file's end is
                // taken.
                for (int i = bufLen - 22; i >= 0; --i)
                {
                    ++result.scanned;
                    if (buf[i] == 'P' && buf[i + 1] == 'K' && buf[i + 2] == 5 &&
                        buf[i + 3] == 6)
                    {
                        // i is relative to the window, which begins at length - bufLen.
                        result.file.seek(i + (result.length - bufLen));
                        result.endRecord = EndOfCentralDirectory.read(result);
                        if (logger == null)
                            logger = LoggerFactory.create(ZipReader.class.getName());

                        result.file.seek(result.endRecord.centralDirOffset);
                        short entryCount = result.endRecord.totalEntries;
                        for (int j = 0; j < entryCount; ++j)
                        {
                            CentralFileHeader entry = CentralFileHeader.read(result);
                            result.entries.put(entry.fileName, entry);
                        }

                        return result;
                    }
                }
                // A window as large as the file has scanned all of it.
                if (bufLen == result.length)
                    break;
                bufLen *= 2;
            }
            throw new IllegalStateException("End of central directory not found in " + result.path);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Little-endian: bytes 50 4B 05 06 give 0x06054b50, the end-record signature.
     */
    public final int readInt() throws IOException
    {
        int result = 0;
        for (int i = 0; i < 4; i++)
        {
            result |= file.readUnsignedByte() << i * 8;
        }
        return result;
    }

    /**
     * Decodes with the platform's default charset.
     */
    public final String readString(int sz) throws IOException
    {
        byte[] buf = new byte[sz];
        for (int i = 0; i < sz; ++i)
            buf[i] = file.readByte();
        return new String(buf);
    }

    public final void seekTo(long newPos)
        throws IOException
    {
        file.seek(newPos);
    }

    /**
     * Low byte first; as a short, values from 0x8000 up come out negative.
     */
    public final short readShort() throws IOException
    {
        short result = 0;
        for (int i = 0; i < 2; i++)
            result |= file.readUnsignedByte() << i * 8;
        return result;
    }

    public final byte[] readBytes(int sz)
        throws IOException
    {
        byte[] buf = new byte[sz];
        for (int i = 0; i < sz; ++i)
            buf[i] = file.readByte();
        return buf;
    }

}
