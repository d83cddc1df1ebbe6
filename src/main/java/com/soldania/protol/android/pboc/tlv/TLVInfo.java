/*
 * Holds a tag and value as Strings beside a raw HashMap and ArrayList.
 */
package com.soldania.protol.android.pboc.tlv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//TLV数据处理类
public class TLVInfo {
    HashMap map = new HashMap();

    //TLV 类
    public String tag;
    public String values;

    List taglist = new ArrayList();
}
