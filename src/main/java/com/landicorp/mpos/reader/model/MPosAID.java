package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * One AID parameter set, already in the reader's tags (9F06, FF5D, 9F09, FF60 ...), in the order
 * added. Built by MposLibUtils.parseAid.
 */
public class MPosAID implements MPosPackTLVInterface {
    private final List<BERTLV> datas = new ArrayList<>();

    public void add(BERTLV tlv) {
        datas.add(tlv);
    }

    @Override
    public List<BERTLV> toTLVs() {
        return datas;
    }
}
