/*
 * Holds one playback setup as a value: the source path, the left and right file paths with their
 * titles, and whether to show the bit rate. It implements Parcelable so it can be kept in saved
 * fragment state and carried in fragment results. writeToParcel and the Parcel constructor must
 * list the fields in the same order, because they are read back by position.
 */
package com.tencent.mps.clientsdkdemo.view.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class VideoPlayerInfo implements Parcelable {
    public final String sourceFile;
    public final String leftVideoFile;
    public final String leftVideoTitle;
    public final String rightVideoFile;
    public final String rightVideoTitle;
    public final boolean showBitRate;

    public VideoPlayerInfo(String sourceFile, String leftVideoFile, String leftVideoTitle, String rightVideoFile, String rightVideoTitle, boolean showBitRate) {
        this.sourceFile = sourceFile;
        this.leftVideoFile = leftVideoFile;
        this.leftVideoTitle = leftVideoTitle;
        this.rightVideoFile = rightVideoFile;
        this.rightVideoTitle = rightVideoTitle;
        this.showBitRate = showBitRate;
    }

    protected VideoPlayerInfo(Parcel in) {
        sourceFile = in.readString();
        leftVideoFile = in.readString();
        leftVideoTitle = in.readString();
        rightVideoFile = in.readString();
        rightVideoTitle = in.readString();
        // Stored as a byte, 1 for true and 0 for false; any nonzero byte reads as true.
        showBitRate = in.readByte() != 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoPlayerInfo{" +
                "sourceFile='" + sourceFile + '\'' +
                ", leftVideoFile='" + leftVideoFile + '\'' +
                ", leftVideoTitle='" + leftVideoTitle + '\'' +
                ", rightVideoFile='" + rightVideoFile + '\'' +
                ", rightVideoTitle='" + rightVideoTitle + '\'' +
                ", showBitRate=" + showBitRate +
                '}';
    }

    /**
     * Parcelable requires this public static field, named CREATOR, to rebuild instances from a
     * parcel.
     */
    public static final Creator<VideoPlayerInfo> CREATOR = new Creator<VideoPlayerInfo>() {
        @Override
        public VideoPlayerInfo createFromParcel(Parcel in) {
            return new VideoPlayerInfo(in);
        }

        @Override
        public VideoPlayerInfo[] newArray(int size) {
            return new VideoPlayerInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(sourceFile);
        dest.writeString(leftVideoFile);
        dest.writeString(leftVideoTitle);
        dest.writeString(rightVideoFile);
        dest.writeString(rightVideoTitle);
        dest.writeByte((byte) (showBitRate ? 1 : 0));
    }
}
