/*
 * Reads a font's family name from its name table by seeking through a RandomAccessFile.
 * readFontName drives the whole process. First, open stores the file handle and a detected default
 * charset in fields. Then the 12-byte header is read, 16-byte directory entries are scanned for
 * the name table, and its records are walked for name ID 1 in the accepted language groups. Each
 * matching string is read from its offset and decoded by decodeName with a charset chosen by
 * platform and language. A later match overwrites an earlier one, and language 2052 stops the
 * walk. open must run before any read, and each return after a successful open calls close.
 */
package app.reader.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import app.reader.privacy.text.encoding.detector.CharsetDetector;
import app.reader.core.util.Strings;

public class FontNameReader {
    private RandomAccessFile file = null;
    private String defaultCharset = null;
    /**
     * The charset names are produced by Strings.decode on every call rather than stored in fields.
     */
    private String utf16Charset() {
        return Strings.decode("");
    }

    private String utf8Charset() {
        return Strings.decode("");
    }

    private String macSimplifiedChineseCharset() {
        return Strings.decode("");
    }

    private String macTraditionalChineseCharset() {
        return Strings.decode("");
    }

    private String macJapaneseCharset() {
        return Strings.decode("");
    }

    static int toUnsigned(byte b) {
        // Masking keeps the low 8 bits, so a negative byte reads as its unsigned value: byte -1
        // becomes 255.
        return ((b) & 0xff);
    }

    static int readUnsignedShort(byte b1, byte b2) {
        // Combines two bytes big-endian: 0x01 and 0x02 give 0x0102 = 258.
        return toUnsigned(b1) << 8 | toUnsigned(b2);
    }

    static int readUnsignedInt(byte b1, byte b2, byte b3, byte b4) {
        // Big-endian 32-bit combine into a Java int, so a value with the top bit set comes out
        // negative.
        return toUnsigned(b1) << 24 |
                toUnsigned(b2) << 16 |
                toUnsigned(b3) << 8 |
                toUnsigned(b4);
    }

    static int readIntAt(byte[] data, int pos) {
        // Requires pos + 3 to be inside data. readFontName reads positions 8 and 12 of a 16-byte
        // directory entry.
        return readUnsignedInt(data[pos], data[pos+1], data[pos+2], data[pos+3]);
    }

    private boolean isTraditionalChineseName(NameRecord nameRecord) {
        // Matches platform 3 with language 1028, or platform 1 with language 19.
        return nameRecord.platformId == 3 && nameRecord.languageId == 1028
                || nameRecord.platformId == 1 && nameRecord.languageId == 19;
    }

    private boolean isJapaneseName(NameRecord nameRecord) {
        // True for platform 3 with language 1041, for language 11 on any platform, and for any
        // platform 1 record whatever its language.
        return (nameRecord.languageId == 1041 && nameRecord.platformId == 3)
                || nameRecord.languageId == 11 || nameRecord.platformId == 1;
    }

    private boolean isEnglishName(NameRecord nameRecord) {
        // True for platform 3 with language 1033, for language 0 on any platform, and for any
        // platform 1 record.
        return nameRecord.languageId == 1033 && nameRecord.platformId == 3
                || nameRecord.languageId == 0 || nameRecord.platformId == 1;
    }

    private String decodeBytes(byte[] bytes, int length) {
        // Decodes only the first length bytes using the detected default charset. An unsupported
        // charset name gives null. readFontName uses this method for the 4-byte table tag.
        try {
            return new String(bytes, 0, length, getDefaultCharset());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isSimplifiedChineseName(NameRecord nameRecord) {
        return nameRecord.platformId == 3 && nameRecord.languageId == 2052
                || nameRecord.platformId == 1 && nameRecord.languageId == 33;
    }

    private boolean isValidUtf8(byte[] bytes) {
        // A fresh decoder uses its default REPORT action, so malformed or unmappable input throws.
        // Any exception maps to false.
        final Charset charset = Charset.forName(Strings.decode(""));
        final CharsetDecoder decoder = charset.newDecoder();
        try {
            decoder.decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Fields parsed from bytes 0 to 5 of the 12-byte font header.
     */
    static class OffsetTable {
        int majorVersion;
        int minorVersion;
        int numTables;
    }

    /**
     * Taken from bytes 8 and 12 of the matching directory entry. offset is an absolute file
     * position and is the base for all later name-table seeks.
     */
    static class TableEntry {
        int offset;
        int length;
    }

    /**
     * count is the number of 12-byte name records. stringOffset is where string storage starts,
     * relative to the name table.
     */
    static class NameTable {
        int count;
        int stringOffset;
    }

    int readBytes(byte[] buffer) {
        try {
            // Returns the number of bytes read, or -1 at end of file or on an I/O error. Callers
            // that care about short reads compare the result with the buffer length.
            return file.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    long getFilePointer() {
        try {
            // Returns -1 on an I/O error. readFontName later seeks back to whatever this returns.
            return file.getFilePointer();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    String decodeName(NameRecord nameRecord, byte[] nameBytes) {
        String charset;
        // Platform 3 goes to pickUnicodeCharset, platform 1 to pickMacCharset, and any other
        // platform uses the detected default. An unsupported charset name gives null.
        if (nameRecord.platformId == 3) {
            charset = pickUnicodeCharset(nameRecord, nameBytes);
        } else if (nameRecord.platformId == 1) {
            charset = pickMacCharset(nameRecord, nameBytes);
        } else {
            charset = getDefaultCharset();
        }

        try {
            return new String(nameBytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    void seek(long position) {
        try {
            // I/O errors are printed, not thrown. A pointer that does not match the requested
            // position after seeking is only printed, so callers carry on from wherever the
            // pointer ended up.
            file.seek(position);
            if (position != file.getFilePointer()) {
                System.out.print(Strings.decode(""));
                System.out.print(position);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    boolean open(String fileName) {
        try {
            // Sets both shared fields: the file opened by RandomAccessFile and defaultCharset from
            // CharsetDetector run on the same file. Any IOException returns false.
            file = new RandomAccessFile(fileName, Strings.decode(""));
            defaultCharset = new CharsetDetector().detect(new File(fileName));
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String readFontName(String fileName) {
        if (!open(fileName)) {
            return null;
        }

        long fileSize;
        try {
            fileSize = file.length();
        } catch (IOException e) {
            e.printStackTrace();
            close();
            return null;
        }
        // An empty file cannot hold a header, so it is rejected before any read.
        if (fileSize == 0) {
            close();
            return null;
        }
        byte[] offsetBytes = new byte[12];

        // Only end of file is rejected here; a read shorter than 12 bytes is accepted.
        if (-1 == readBytes(offsetBytes)) {
            close();
            return null;
        }
        OffsetTable offsetTable = new OffsetTable();
        offsetTable.majorVersion = readUnsignedShort(offsetBytes[0], offsetBytes[1]);
        offsetTable.minorVersion = readUnsignedShort(offsetBytes[2], offsetBytes[3]);
        offsetTable.numTables = readUnsignedShort(offsetBytes[4], offsetBytes[5]);

        String fileExt = CommonUtils.getFileExtension(fileName);
        // When the file's extension matches the decoded value, the header must carry version 1.0
        // or the file is rejected. Other extensions skip this check.
        boolean isTtc = (fileExt != null && fileExt.equalsIgnoreCase(Strings.decode("")));
        if(isTtc && (offsetTable.majorVersion != 1 || offsetTable.minorVersion !=0)) {
            close();
            return null;
        }

        TableEntry tableEntry = new TableEntry();

        byte[] tableEntryBytes = new byte[16];
        boolean foundNameTable = false;
        // Directory entries are scanned in order, and the scan stops at the first whose 4-byte tag
        // matches case-insensitively.
        for (int i = 0; i < offsetTable.numTables; ++i) {
            readBytes(tableEntryBytes);
            String tag = decodeBytes(tableEntryBytes, 4);
            if (tag.compareToIgnoreCase(Strings.decode("")) == 0) {
                tableEntry.offset = readIntAt(tableEntryBytes, 8);
                tableEntry.length = readIntAt(tableEntryBytes, 12);
                foundNameTable = true;
                break;
            }
        }

        if (!foundNameTable) {
            close();
            return null;
        }

        // Jumps to the name table, whose first six bytes hold the format, the record count and
        // stringOffset.
        seek(tableEntry.offset);

        NameTable nameTable = new NameTable();
        byte[] nameTableBytes = new byte[6];
        if (6 != readBytes(nameTableBytes)) {
            close();
            return null;
        }

        nameTable.count = readUnsignedShort(nameTableBytes[2], nameTableBytes[3]);
        nameTable.stringOffset = readUnsignedShort(nameTableBytes[4], nameTableBytes[5]);

        NameRecord nameRecord = new NameRecord();
        byte[] nameRecordBytes = new byte[12];

        String ret = null;
        for (int i = 0; i < nameTable.count; ++i) {
            int bytes = readBytes(nameRecordBytes);
            // A short record read aborts with null, discarding any name already decoded from an
            // earlier record.
            if (nameRecordBytes.length != bytes) {
                close();
                return null;
            }
            nameRecord.platformId = readUnsignedShort(nameRecordBytes[0], nameRecordBytes[1]);
            nameRecord.encodingId = readUnsignedShort(nameRecordBytes[2], nameRecordBytes[3]);
            nameRecord.languageId = readUnsignedShort(nameRecordBytes[4], nameRecordBytes[5]);
            nameRecord.nameId = readUnsignedShort(nameRecordBytes[6], nameRecordBytes[7]);

            // Only records with name ID 1 in an accepted language group are read. For any other
            // record the pointer stays just past that record.
            if ((isSimplifiedChineseName(nameRecord)
                    || isTraditionalChineseName(nameRecord)
                    || isEnglishName(nameRecord)
                    || isJapaneseName(nameRecord)
            ) && nameRecord.nameId == 1) {
                nameRecord.length = readUnsignedShort(nameRecordBytes[8], nameRecordBytes[9]);
                nameRecord.offset = readUnsignedShort(nameRecordBytes[10], nameRecordBytes[11]);
                // Saves the position after the current record so the walk can resume there after
                // jumping into string storage.
                long currentPosition = getFilePointer();

                // The string's position is the name table offset plus stringOffset plus the record
                // offset. For example, a table at 400 with stringOffset 78 and record offset 12
                // starts the bytes at 490.
                seek(tableEntry.offset + nameRecord.offset + nameTable.stringOffset);
                byte[] nameBytes = new byte[nameRecord.length];
                // If the read returns no bytes, ret is left unchanged. A decoded language 2052
                // name ends the loop at once, without the seek back. Any other match is kept only
                // until a later match replaces it.
                if (readBytes(nameBytes) > 0) {
                    ret = decodeName(nameRecord, nameBytes);
                    if (nameRecord.languageId == 2052) {
                        break;
                    }
                }
                seek(currentPosition);
            }
        }
        close();
        return ret;
    }

    String pickUnicodeCharset(NameRecord nameRecord, byte[] nameBytes) {
        // Returns null for any platform other than 3. Languages 2052 and 1041 select utf16Charset,
        // and for other languages the choice depends on isValidUtf8.
        if (nameRecord.platformId != 3) {
            return null;
        }
        if (nameRecord.languageId == 2052
                || nameRecord.languageId == 1041) {
            return utf16Charset();
        } else if (isValidUtf8(nameBytes)) {
            return utf16Charset();
        } else {
            return getDefaultCharset();
        }
    }

    void close() {
        try {
            // Closes the shared file, so open must have assigned it first.
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String getDefaultCharset() {
        return defaultCharset;
    }

    String pickMacCharset(NameRecord nameRecord, byte[] nameBytes) {
        // Handles platform 1 only. Languages 33, 19 and 11 each map to their own charset helper.
        // Otherwise bytes that pass isValidUtf8 select utf8Charset, and all remaining cases use
        // the detected default.
        if (nameRecord.platformId != 1) {
            return null;
        }

        if (nameRecord.languageId == 33) {
            return macSimplifiedChineseCharset();
        } else if (nameRecord.languageId == 19) {
            return macTraditionalChineseCharset();
        } else if (nameRecord.languageId == 11) {
            return macJapaneseCharset();
        } else if (isValidUtf8(nameBytes)) {
            return utf8Charset();
        } else {
            return getDefaultCharset();
        }
    }
}
