/*
 * Parses one central directory record of a ZIP archive from a ZipReader positioned on it. read
 * checks the signature, reads the fixed fields and then the variable name, extra field and
 * comment. On a mismatch it restores the position and returns null. ZipReader.open keys the
 * results by file name, and BookPageLoader later seeks to localHeaderOffset through the stored
 * reader and fills in dataOffset.
 */
package se.drarefen.books.ikkvold;

import java.io.IOException;

public class CentralFileHeader implements Cloneable
{
    private short versionMadeBy;

    private short versionNeeded;

    private short flags;

    private short compression;

    private short modTime;

    private short modDate;

    private int crc;

    private int compressedSize;

    /**
     * Handed by BookPageLoader to SoundPool as the byte length of the sound.
     */
    int uncompressedSize;

    String fileName;

    private byte[] extraField;

    private String comment;

    private short internalAttributes;

    private int externalAttributes;

    /**
     * Where the local header starts; BookPageLoader walks it to find the data.
     */
    int localHeaderOffset;

    /**
     * Reader whose file pointer BookPageLoader moves when locating the data.
     */
    ZipReader reader;

    /**
     * -1 until BookPageLoader has measured where the data begins.
     */
    long dataOffset = -1;

    private static Logger logger;

    private CentralFileHeader(ZipReader reader)
    {
        this.reader = reader;
    }

    /**
     * Created on the first call and shared by all headers.
     */
    public static Logger logger()
    {
        if (logger == null)
            logger = LoggerFactory.create(CentralFileHeader.class.getName());
        return logger;
    }

    public static CentralFileHeader read(ZipReader input)
        throws IOException
    {
        final CentralFileHeader result;
        if (input.readInt() == 0x2014b50)
        {
            CentralFileHeader instance = new CentralFileHeader(input);

            CentralFileHeader.logger();

            instance.versionMadeBy = input.readShort();
            instance.versionNeeded = input.readShort();
            instance.flags = input.readShort();
            int flags = instance.flags;

            // Any bit in the mask 63473 (0xF7F1) rejects the entry; only bits 1, 2, 3 and 11 (mask
            // 0x080E) may be set.
            if ((flags & 63473) != 0)
            {
                throw new IllegalStateException(
                    "Can't handle general purpose bits == "
                        + String.format("0x%04x", instance.flags));
            }
            instance.compression = input.readShort();
            instance.modTime = input.readShort();
            instance.modDate = input.readShort();
            instance.crc = input.readInt();
            instance.compressedSize = input.readInt();
            instance.uncompressedSize = input.readInt();
            short fileNameLength = input.readShort();
            short extraFieldLength = input.readShort();
            short commentLength = input.readShort();
            instance.diskStart = input.readShort();
            instance.internalAttributes = input.readShort();
            instance.externalAttributes = input.readInt();
            instance.localHeaderOffset = input.readInt();
            instance.fileName = input.readString(fileNameLength);
            instance.extraField = input
                .readBytes(extraFieldLength);
            instance.comment = input.readString(commentLength);

            // After the check only bit 11 (0x800) is kept.
            instance.flags = (short)(flags & 2048);

            // A zero-length entry is normalised so its compressed size, method and CRC all read 0.
            if (instance.uncompressedSize == 0)
            {
                instance.compressedSize = 0;
                instance.compression = 0;
                instance.crc = 0;
            }

            result = instance;
        }
        else
        {
            // Rewinds over the four signature bytes so the caller finds the position unchanged.
            input.seekTo(input.file.getFilePointer() - 4);
            result = null;
        }

        return result;

    }

    /**
     * Read in field order between the comment length and the attributes.
     */
    private short diskStart;

}
