package com.landicorp.mpos.reader.model;

/**
 * Which data object list configDOL sets: the one read out for the online request (field 55) or
 * the one read out after the online response.
 */
public enum DOLType {
    ONLINE_DOL,

    RESPONSE_DOL;
}
