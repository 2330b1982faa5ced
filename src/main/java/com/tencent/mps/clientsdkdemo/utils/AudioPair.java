/*
 * Holds an audio sample's original file path, its converted file path and a flag for whether it is
 * bundled with the app, so it can be passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order: one flag byte, then the
 * original path, then the converted path.
 */
package com.tencent.mps.clientsdkdemo.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioPair implements Parcelable {

    public boolean isBuildInFile;
    public String originFile;
    public String convertedFile;

    public AudioPair(boolean isBuildInFile, String originFile, String convertedFile) {
        this.isBuildInFile = isBuildInFile;
        this.originFile = originFile;
        this.convertedFile = convertedFile;
    }

    protected AudioPair(Parcel in) {
        // Any non-zero byte reads as true, which matches the 1 or 0 written by writeToParcel.
        isBuildInFile = in.readByte() != 0;
        originFile = in.readString();
        convertedFile = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isBuildInFile ? 1 : 0));
        dest.writeString(originFile);
        dest.writeString(convertedFile);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Creator<AudioPair> CREATOR = new Creator<AudioPair>() {
        @Override
        public AudioPair createFromParcel(Parcel in) {
            return new AudioPair(in);
        }

        @Override
        public AudioPair[] newArray(int size) {
            return new AudioPair[size];
        }
    };

    @Override
    public String toString() {
        return "AudioPair{" +
                "isBuildInFile=" + isBuildInFile +
                ", originFile='" + originFile + '\'' +
                ", convertedFile='" + convertedFile + '\'' +
                '}';
    }
}
