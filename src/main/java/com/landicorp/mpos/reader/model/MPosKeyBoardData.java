package com.landicorp.mpos.reader.model;

/**
 * Named by the reader API's signatures; no member of it is read in this app.
 */
public class MPosKeyBoardData {
}
