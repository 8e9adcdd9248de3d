/*
 * Plain holder for the six 16-bit fields of a font name record. FontNameReader reuses one instance
 * for every record it walks.
 */
package app.reader.util;

class NameRecord {
    int platformId;
    int encodingId;
    int languageId;
    int nameId;
    int length;
    int offset;
}
