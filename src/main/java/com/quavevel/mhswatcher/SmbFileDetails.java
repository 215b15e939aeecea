package com.quavevel.mhswatcher;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavevel.mhswatcher.utils.SimpleUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * One entry of an SMB folder, built from an SmbFile's URL, name, type, length and date.
 * getPath() is the parent folder without "smb://" and with a trailing slash, e.g.
 * "192.168.1.1/USB_Storage/", and getName() the bare name, without jcifs's trailing "/" for
 * folders, so "smb://" + getPath() + getName() names the entry again.
 */
public class SmbFileDetails implements Parcelable {
    private final String mUrl;
    private final String mName;
    private final boolean mIsFile;
    private final long mSize;
    private final long mLastModified;
    private boolean mSelected = false;

    public SmbFileDetails(String url, String name, boolean isFile, long size, long lastModified) {
        mUrl = url;
        mName = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        mIsFile = isFile;
        mSize = size;
        mLastModified = lastModified;
    }

    private SmbFileDetails(Parcel in) {
        this(in.readString(), in.readString(), in.readInt() != 0, in.readLong(), in.readLong());
        mSelected = in.readInt() != 0;
    }

    /**
     * The URL without "smb://", with doubled slashes collapsed and no trailing slash: the same
     * for every URL that names this entry.
     */
    private String location() {
        String location = mUrl.replaceFirst("^smb://", "").replaceAll("/{2,}", "/");
        return location.endsWith("/") ? location.substring(0, location.length() - 1) : location;
    }

    public String getPath() {
        String location = location();
        return location.substring(0, location.lastIndexOf('/') + 1);
    }

    public String getName() {
        return mName;
    }

    public boolean isFile() {
        return mIsFile;
    }

    public boolean isDirectory() {
        return !mIsFile;
    }

    public long getSize() {
        return mSize;
    }

    public String getSizeText() {
        return SimpleUtils.formatCalculatedSize(mSize);
    }

    public long getLastModified() {
        return mLastModified;
    }

    public String getLastModifiedText() {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(mLastModified));
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void selected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SmbFileDetails && location().equals(((SmbFileDetails) o).location());
    }

    @Override
    public int hashCode() {
        return location().hashCode();
    }

    @Override
    public String toString() {
        return mUrl + (mIsFile ? " (" + getSizeText() + ")" : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUrl);
        out.writeString(mName);
        out.writeInt(mIsFile ? 1 : 0);
        out.writeLong(mSize);
        out.writeLong(mLastModified);
        out.writeInt(mSelected ? 1 : 0);
    }

    public static final Parcelable.Creator<SmbFileDetails> CREATOR = new Parcelable.Creator<SmbFileDetails>() {
        @Override
        public SmbFileDetails createFromParcel(Parcel in) {
            return new SmbFileDetails(in);
        }

        @Override
        public SmbFileDetails[] newArray(int size) {
            return new SmbFileDetails[size];
        }
    };
}
