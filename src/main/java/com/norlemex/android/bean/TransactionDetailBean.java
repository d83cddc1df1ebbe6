/*
 * Holds the full record of one transaction as public fields and moves it between Android
 * components through a Parcel. writeToParcel and the Parcel constructor handle the same 22 fields
 * in the same order, and CREATOR is how the platform rebuilds an instance from a Parcel.
 */
package com.norlemex.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionDetailBean implements Parcelable {
    public int transId;
    public String merchantNo;
    public String merchantName;
    public String transDate;
    public String transTime;
    public String batchNo;
    public String voucherNo;
    public String terminalNo;
    public String authNo;
    public String referNo;
    public String operatorNo;
    public String cardNoWipe;
    public String transType;
    public String transStatus;
    /**
     * Only amount is a long and transId an int; every other field, including dates, times and
     * statuses, is kept as text.
     */
    public long amount;
    public String signPath;
    public String payWar;
    public String acqMerchantNo;
    public String transNo;
    public String uuid;
    public String settleStatus;
    public String D0Content; // 0-T+N、1-D+0

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel holds no field names, only a sequence of values, so each write here pairs with the
     * read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.transId);
        dest.writeString(merchantNo);
        dest.writeString(merchantName);
        dest.writeString(transDate);
        dest.writeString(transTime);
        dest.writeString(batchNo);
        dest.writeString(voucherNo);
        dest.writeString(terminalNo);
        dest.writeString(authNo);
        dest.writeString(referNo);
        dest.writeString(operatorNo);
        dest.writeString(cardNoWipe);
        dest.writeString(transType);
        dest.writeString(transStatus);
        // amount takes the 15th slot as a long; the reader must use readLong at that same slot, or
        // every later field shifts.
        dest.writeLong(amount);
        dest.writeString(signPath);
        dest.writeString(payWar);
        dest.writeString(acqMerchantNo);
        dest.writeString(transNo);
        dest.writeString(uuid);
        dest.writeString(settleStatus);
        // A field added later must be written and read at matching positions on both sides, or
        // values land in the wrong fields.
        dest.writeString(D0Content);
    }

    /**
     * Leaves all fields at 0 or null for the caller to fill in directly.
     */
    public TransactionDetailBean() {
    }

    /**
     * Reads in exactly the write order: transId as an int, thirteen strings, amount as a long,
     * then seven more strings.
     */
    protected TransactionDetailBean(Parcel in) {
        this.transId = in.readInt();
        this.merchantNo = in.readString();
        this.merchantName = in.readString();
        this.transDate = in.readString();
        this.transTime = in.readString();
        this.batchNo = in.readString();
        this.voucherNo = in.readString();
        this.terminalNo = in.readString();
        this.authNo = in.readString();
        this.referNo = in.readString();
        this.operatorNo = in.readString();
        this.cardNoWipe = in.readString();
        this.transType = in.readString();
        this.transStatus = in.readString();
        this.amount = in.readLong();
        this.signPath = in.readString();
        this.payWar = in.readString();
        this.acqMerchantNo = in.readString();
        this.transNo = in.readString();
        this.uuid = in.readString();
        this.settleStatus = in.readString();
        this.D0Content = in.readString();
    }

    /**
     * The platform calls createFromParcel to rebuild one object and newArray to size arrays of
     * them.
     */
    public static final Creator<TransactionDetailBean> CREATOR = new Creator<TransactionDetailBean>() {
        @Override
        public TransactionDetailBean createFromParcel(Parcel source) {
            return new TransactionDetailBean(source);
        }

        @Override
        public TransactionDetailBean[] newArray(int size) {
            return new TransactionDetailBean[size];
        }
    };

    @Override
    public String toString() {
        return "TransactionDetailBean{" +
                "transId=" + transId +
                ", merchantNo='" + merchantNo + '\'' +
                ", merchantName='" + merchantName + '\'' +
                ", transDate='" + transDate + '\'' +
                ", transTime='" + transTime + '\'' +
                ", batchNo='" + batchNo + '\'' +
                ", voucherNo='" + voucherNo + '\'' +
                ", terminalNo='" + terminalNo + '\'' +
                ", authNo='" + authNo + '\'' +
                ", referNo='" + referNo + '\'' +
                ", operatorNo='" + operatorNo + '\'' +
                ", cardNoWipe='" + cardNoWipe + '\'' +
                ", transType='" + transType + '\'' +
                ", transStatus='" + transStatus + '\'' +
                ", amount=" + amount +
                ", signPath='" + signPath + '\'' +
                ", payWar='" + payWar + '\'' +
                ", acqMerchantNo='" + acqMerchantNo + '\'' +
                ", transNo='" + transNo + '\'' +
                ", uuid='" + uuid + '\'' +
                ", settleStatus='" + settleStatus + '\'' +
                ", D0Content='" + D0Content + '\'' +
                '}';
    }
}
