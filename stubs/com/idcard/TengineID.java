// Stand-in for the closed OCR SDK's engine ids (com.idcard): which document the scanner reads.
package com.idcard;

public enum TengineID {
    TIDCARD2,
    TIDBANK
}
