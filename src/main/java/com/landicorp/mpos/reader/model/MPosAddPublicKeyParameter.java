/*
 * Holds the fields of one public key to add and packs them into an ordered list of BER-TLV items
 * through toTLVs, the MPosPackTLVInterface method. Callers fill the fields with the setters and
 * then call toTLVs, which builds a fresh list from the current values on every call. Optional
 * fields are left out when null, but the type (FF57) and the version (FF6A) are always written,
 * each with a fixed default when unset.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.reader.MPosPackTLVInterface;
import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

public class MPosAddPublicKeyParameter implements MPosPackTLVInterface {
    private final static String DEBUG_TAG = "MPosPublicKey";
    private Byte type;//FF57 公钥类型

    /**
     * Sent under FF6A; when null, toTLVs writes the four bytes 0,0,0,1 instead.
     */
    private byte[] publicVersion;
    private byte[] rid;
    private Byte index;
    private byte[] expireData;
    private byte[] mod;
    private byte[] exp;
    private byte[] hash;

    public Byte getType() {
        return type;
    }

    public void setType(Byte type) {
        this.type = type;
    }

    public byte[] getPublicVersion() {
        return publicVersion;
    }

    /**
     * Stores the caller's array itself, not a copy, so changes the caller makes to it before
     * toTLVs show up in the packed item; the other array setters work the same way.
     */
    public void setPublicVersion(byte[] publicVersion) {
        this.publicVersion = publicVersion;
    }

    public byte[] getRid() {
        return rid;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public Byte getIndex() {
        return index;
    }

    /**
     * Takes a primitive byte that is boxed into the Byte field, so once called the index can no
     * longer go back to null and FF59 is then always sent.
     */
    public void setIndex(byte index) {
        this.index = index;
    }

    public byte[] getExpireData() {
        return expireData;
    }

    public void setExpireData(byte[] expireData) {
        this.expireData = expireData;
    }

    public byte[] getMod() {
        return mod;
    }

    public void setMod(byte[] mod) {
        this.mod = mod;
    }

    public byte[] getExp() {
        return exp;
    }

    public void setExp(byte[] exp) {
        this.exp = exp;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    @Override
    public List<BERTLV> toTLVs() {
        // Items are appended in a fixed order, FF57 first and FF6A last, and the returned list
        // keeps that order.
        List<BERTLV> datas = new ArrayList<>();
        if (getType() != null) {
            BERTLV berType = new BERTLV("FF57", new byte[]{getType()});
            datas.add(berType);
        } else {
            // With no type set, FF57 still goes out as one zero byte, since Java zero-fills new
            // byte[1].
            BERTLV berType = new BERTLV("FF57", new byte[1]);
            datas.add(berType);
        }
        //========================Rid=================================
        if (getRid() != null) {
            BERTLV berRid = new BERTLV("FF5A", getRid());
            datas.add(berRid);
        }
        //========================Index===============================
        if (getIndex() != null) {
            BERTLV berIndex = new BERTLV("FF59", new byte[]{getIndex()});
            datas.add(berIndex);
        }
        //========================ExpireData=======================
        if (getExpireData() != null) {
            BERTLV berExpireData = new BERTLV("FF5B", getExpireData());
            datas.add(berExpireData);
        }
        //===========================Mod=========================
        if (getMod() != null) {
            BERTLV berMod = new BERTLV("FF58", getMod());
            datas.add(berMod);
        }
        //===========================Exp==========================
        if (getExp() != null) {
            BERTLV berExp = new BERTLV("FF68", getExp());
            datas.add(berExp);
        }
        //===========================Hash========================
        if (getHash() != null) {
            BERTLV berHash = new BERTLV("FF67", getHash());
            datas.add(berHash);
        }
        //===========================publicVersion================
        if (getPublicVersion() != null) {
            BERTLV bberPublicVersion = new BERTLV("FF6A", getPublicVersion());
            datas.add(bberPublicVersion);
        } else {
            //默认为1
            BERTLV bberPublicVersion = new BERTLV("FF6A", new byte[]{0, 0, 0, 1});
            datas.add(bberPublicVersion);
        }
        return datas;
    }
}
