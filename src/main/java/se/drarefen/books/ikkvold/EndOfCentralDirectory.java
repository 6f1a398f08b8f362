/*
 * Holds the end-of-central-directory record that closes a ZIP archive. read parses it at the
 * reader's position, or rewinds four bytes and returns null when the signature differs.
 * ZipReader.open uses centralDirOffset to reach the directory and totalEntries to know how many
 * headers to read.
 */
package se.drarefen.books.ikkvold;

import java.io.IOException;

public class EndOfCentralDirectory
{
    public int signature;

    public short diskNumber;

    public short diskWithCentralDir;

    public short entriesOnDisk;

    public short totalEntries;

    public int centralDirSize;

    public int centralDirOffset;

    public String commentText;

    private static Logger logger;

    public EndOfCentralDirectory()
    {
        // A record built with this constructor carries the end-record signature and disk 0.
        this.signature = 0x6054b50;
        this.diskNumber = this.diskWithCentralDir = 0;
    }

    public static EndOfCentralDirectory read(
        ZipReader reader) throws IOException
    {
        int signature;
        if ((signature = reader.readInt()) == 0x6054b50)
        {
            EndOfCentralDirectory result = new EndOfCentralDirectory();
            if (logger == null)
                logger =
                    LoggerFactory
                        .create(EndOfCentralDirectory.class.getName());
            result.diskNumber = reader.readShort();
            result.diskWithCentralDir = reader.readShort();
            result.entriesOnDisk = reader.readShort();
            result.totalEntries = reader.readShort();
            result.centralDirSize = reader.readInt();
            result.centralDirOffset = reader.readInt();
            // The comment's length comes first, then that many bytes of text.
            result.commentText = reader.readString(reader.readShort());
            return result;
        }

        reader.seekTo(reader.file.getFilePointer() - 4);
        return null;
    }

}
