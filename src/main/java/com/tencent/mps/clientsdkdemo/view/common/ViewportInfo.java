package com.tencent.mps.clientsdkdemo.view.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Position and size of the area a video is laid out in, in view pixels. It is Parcelable so it can
 * travel in saved state.
 */
public class ViewportInfo implements Parcelable {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ViewportInfo(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    protected ViewportInfo(Parcel in) {
        x = in.readInt();
        y = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    @NonNull
    @Override
    public String toString() {
        return "ViewportInfo{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

    public static final Creator<ViewportInfo> CREATOR = new Creator<ViewportInfo>() {
        @Override
        public ViewportInfo createFromParcel(Parcel in) {
            return new ViewportInfo(in);
        }

        @Override
        public ViewportInfo[] newArray(int size) {
            return new ViewportInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
