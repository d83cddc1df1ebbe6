// Stand-in for the closed OCR SDK's field ids (com.idcard): the fields the app reads from a result.
package com.idcard;

public enum TFieldID {
    NAME,
    NUM,
    TBANK_NUM
}
