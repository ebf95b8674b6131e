/*
 * Wraps a set of strings so it can travel in a Parcel, for example inside a Bundle. writeToParcel
 * flattens the set to a string list, and the CREATOR rebuilds it as an ArraySet.
 */
package com.belvonex.controlcenter.service.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ArraySet;

import java.util.ArrayList;
import java.util.Set;

public class StringSetHolder implements Parcelable {
    /**
     * The public constructor stores the caller's set without copying, so later changes to that set
     * show through getValues.
     */
    private final Set<String> values;

    public StringSetHolder(Set<String> values) {
        this.values = values;
    }

    protected StringSetHolder(Parcel in) {
        values = new ArraySet<>(in.createStringArrayList());
    }

    public Set<String> getValues() {
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(new ArrayList<>(values));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    public static final Creator<StringSetHolder> CREATOR = new Creator<StringSetHolder>() {
        @Override
        public StringSetHolder createFromParcel(Parcel in) {
            return new StringSetHolder(in);
        }

        @Override
        public StringSetHolder[] newArray(int size) {
            return new StringSetHolder[size];
        }
    };
}
