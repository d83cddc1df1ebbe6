/*
 * Carries a login reply: the common BaseResp fields plus the user's name, identity card number, a
 * mobile merchant flag, a stroke number and a nested set of five qualification codes. Every field
 * is private with a getter and setter, and toString joins the inherited and the own fields into
 * one line for logging.
 */
package com.norlemex.android.bean;

import com.norlemex.android.http.bean.BaseResp;

public class LoginBean extends BaseResp {
    private MerchantQualifyBean merchantQualify;
    private String name;
    private String identityCard;
    private boolean isMobileMerchant;
    private String strokeNumber;

    public MerchantQualifyBean getMerchantQualify() {
        return merchantQualify;
    }

    public void setMerchantQualify(MerchantQualifyBean merchantQualify) {
        this.merchantQualify = merchantQualify;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentityCard() {
        return identityCard;
    }

    public void setIdentityCard(String identityCard) {
        this.identityCard = identityCard;
    }

    /**
     * The accessor names are built from the field name isMobileMerchant, so the getter reads
     * isIsMobileMerchant; renaming either one breaks any caller that uses these names.
     */
    public boolean isIsMobileMerchant() {
        return isMobileMerchant;
    }

    public void setIsMobileMerchant(boolean isMobileMerchant) {
        this.isMobileMerchant = isMobileMerchant;
    }

    public String getStrokeNumber() {
        return strokeNumber;
    }

    public void setStrokeNumber(String strokeNumber) {
        this.strokeNumber = strokeNumber;
    }

    /**
     * Stores five int codes, one for each check (signature, real name, terminal, account,
     * merchant); the class only holds the values and gives them no meaning.
     */
    public static class MerchantQualifyBean {
        private int signatureAuth;
        private int realNameAuth;
        private int terminalAuth;
        private int accountAuth;
        private int merchantAuth;

        public int getSignatureAuth() {
            return signatureAuth;
        }

        public void setSignatureAuth(int signatureAuth) {
            this.signatureAuth = signatureAuth;
        }

        public int getRealNameAuth() {
            return realNameAuth;
        }

        public void setRealNameAuth(int realNameAuth) {
            this.realNameAuth = realNameAuth;
        }

        public int getTerminalAuth() {
            return terminalAuth;
        }

        public void setTerminalAuth(int terminalAuth) {
            this.terminalAuth = terminalAuth;
        }

        public int getAccountAuth() {
            return accountAuth;
        }

        public void setAccountAuth(int accountAuth) {
            this.accountAuth = accountAuth;
        }

        public int getMerchantAuth() {
            return merchantAuth;
        }

        public void setMerchantAuth(int merchantAuth) {
            this.merchantAuth = merchantAuth;
        }
    }

    @Override
    public String toString() {
        // merchantQualify has no toString of its own, so it prints as its class name and hash
        // code, not as its field values.
        return "LoginBean{" +
                "respCode='" + respCode + '\'' +
                ", respMsg='" + respMsg + '\'' +
                ", isSuccess=" + isSuccess +
                ", respTime='" + respTime + '\'' +
                ", merchantQualify=" + merchantQualify +
                ", name='" + name + '\'' +
                ", identityCard='" + identityCard + '\'' +
                ", isMobileMerchant=" + isMobileMerchant +
                ", strokeNumber='" + strokeNumber + '\'' +
                '}';
    }
}
