/*
 * Stores one EMV public key record as eleven public String fields, with matching getters and
 * setters that simply read and assign them. No field is parsed or checked, so numeric items such
 * as the index, modulus length and exponent stay in whatever text form the caller supplies.
 */
package com.soldania.protol.android.pboc.data;

//EMV的公钥参数类
public class PublicKeyData {

    /**
     * The state is held as a String, so checking it means comparing text, and the exact spelling
     * of the stored value matters.
     */
    public String dwState; // 若值为0x01表示该公钥已被使用，若为0x00未被使用
    public String pkIndx; // 公钥索引
    public String expireDate; // 证书失效日期
    public String RID; // 应用标识（公钥所属的应用商）
    public String hashId; // 哈希算法标识
    public String pkMethod; // 公钥算法标识
    /**
     * pkModLen is not derived from pkMod, so the two can disagree.
     */
    public String pkModLen; // 模长度
    public String pkExp; // 公钥指数(E)
    public String pkMod; // 公钥模数(N)
    public String reserved; // 保留信息
    /**
     * used and dwState are separate fields with independent setters; setting one never updates the
     * other.
     */
    public String used; // 是否用
    public String getDwState() {
        return dwState;
    }

    public void setDwState(String dwState) {
        this.dwState = dwState;
    }

    public String getPkIndx() {
        return pkIndx;
    }

    public void setPkIndx(String pkIndx) {
        this.pkIndx = pkIndx;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getRID() {
        return RID;
    }

    public void setRID(String RID) {
        this.RID = RID;
    }

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public String getPkMethod() {
        return pkMethod;
    }

    public void setPkMethod(String pkMethod) {
        this.pkMethod = pkMethod;
    }

    public String getPkModLen() {
        return pkModLen;
    }

    public void setPkModLen(String pkModLen) {
        this.pkModLen = pkModLen;
    }

    public String getPkExp() {
        return pkExp;
    }

    public void setPkExp(String pkExp) {
        this.pkExp = pkExp;
    }

    public String getPkMod() {
        return pkMod;
    }

    public void setPkMod(String pkMod) {
        this.pkMod = pkMod;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public String getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = used;
    }
}
