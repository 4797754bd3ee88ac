/*
 * A user's numeric id and name, sent over a binder as a Parcel: writeToParcel writes the id and
 * then the name, and CREATOR reads them back in that order.
 */
package rikka.appops.support;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {

    /**
     * Both fields are public and mutable, and only these two travel in the Parcel.
     */
    public int id;
    public String name;

    public UserInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in.readInt(), in.readString());
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
