/*
 * Parcelable holders for app-ops data: a PackageOps groups a package name, a uid and a list of
 * OpEntry records, each giving one op's mode, times, duration and proxy caller. They cross a
 * binder as Parcels. PackageOps writes its name, then its uid, then the list through
 * writeTypedList, which calls each OpEntry's writeToParcel. Each CREATOR reads the fields back in
 * exactly the order they were written, so the two methods of a class must change together.
 */
package rikka.appops.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AppOpsManager {

    public static class PackageOps implements Parcelable {

        private final String mPackageName;
        private final int mUid;
        /**
         * The list is stored as passed, so later changes by the caller show in getOps and in what
         * gets written. A null list is written by writeTypedList as a null marker, and
         * createTypedArrayList reads that back as null.
         */
        private final List<OpEntry> mEntries;

        public PackageOps(String packageName, int uid, List<OpEntry> entries) {
            mPackageName = packageName;
            mUid = uid;
            mEntries = entries;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public int getUid() {
            return mUid;
        }

        public List<OpEntry> getOps() {
            return mEntries;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPackageName);
            dest.writeInt(mUid);
            // This must stay the last write, because createFromParcel reads string, int, list in
            // that order.
            dest.writeTypedList(mEntries);
        }

        public static final Creator<PackageOps> CREATOR = new Creator<PackageOps>() {
            @Override
            public PackageOps createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the three reads happen in the same
                // order as the writes; reordering the constructor's parameters would mismatch
                // them.
                return new PackageOps(in.readString(), in.readInt(), in.createTypedArrayList(OpEntry.CREATOR));
            }

            @Override
            public PackageOps[] newArray(int size) {
                return new PackageOps[size];
            }
        };
    }

    public static class OpEntry implements Parcelable {

        private final int mOp;
        private final int mMode;
        /**
         * Both times are longs and are written with writeLong, so the reader must use readLong at
         * these two positions, not readInt.
         */
        private final long mTime;
        private final long mRejectTime;
        private final int mDuration;
        private final int mProxyUid;
        private final String mProxyPackageName;

        public OpEntry(int op, int mode, long time, long rejectTime, int duration, int proxyUid, String proxyPackageName) {
            mOp = op;
            mMode = mode;
            mTime = time;
            mRejectTime = rejectTime;
            mDuration = duration;
            mProxyUid = proxyUid;
            mProxyPackageName = proxyPackageName;
        }

        public int getOp() {
            return mOp;
        }

        public int getMode() {
            return mMode;
        }

        public long getTime() {
            return mTime;
        }

        public long getRejectTime() {
            return mRejectTime;
        }

        public int getDuration() {
            return mDuration;
        }

        public int getProxyUid() {
            return mProxyUid;
        }

        public String getProxyPackageName() {
            return mProxyPackageName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mOp);
            dest.writeInt(mMode);
            dest.writeLong(mTime);
            dest.writeLong(mRejectTime);
            dest.writeInt(mDuration);
            dest.writeInt(mProxyUid);
            dest.writeString(mProxyPackageName);
        }

        public static final Creator<OpEntry> CREATOR = new Creator<OpEntry>() {
            @Override
            public OpEntry createFromParcel(Parcel in) {
                // The read order int, int, long, long, int, int, String mirrors writeToParcel
                // field for field; a single swap would shift every later value.
                return new OpEntry(in.readInt(), in.readInt(), in.readLong(), in.readLong(), in.readInt(), in.readInt(), in.readString());
            }

            @Override
            public OpEntry[] newArray(int size) {
                return new OpEntry[size];
            }
        };
    }
}
