package com.landicorp.mpos.reader;

import com.landicorp.mpos.util.BERTLV;

import java.util.List;

/**
 * A command parameter that packs itself as the TLV body of a reader command.
 */
public interface MPosPackTLVInterface {
    List<BERTLV> toTLVs();
}
