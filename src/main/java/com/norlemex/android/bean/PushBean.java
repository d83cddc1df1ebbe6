/*
 * Carries a push message target as a url and a string-to-string map, and can be passed between
 * Android components inside a Parcel.
 */
package com.norlemex.android.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class PushBean implements Parcelable {
    public String url;
    /**
     * The map starts empty, but the Parcel constructor replaces it with the map that was written.
     */
    public HashMap<String,String> map= new HashMap<>();

    public PushBean() {
    }

    protected PushBean(Parcel in) {
        this.url = in.readString();
        this.map = (HashMap<String, String>) in.readSerializable();
    }

    public static final Creator<PushBean> CREATOR = new Creator<PushBean>() {
        @Override
        public PushBean createFromParcel(Parcel in) {
            return new PushBean(in);
        }

        @Override
        public PushBean[] newArray(int size) {
            return new PushBean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The Parcel constructor reads url first and then map, so this write order must stay the
        // same.
        parcel.writeString(this.url);
        parcel.writeSerializable(this.map);

    }
}
