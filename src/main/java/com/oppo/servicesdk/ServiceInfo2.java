/*
 * Holds an id, name, type, summary and a list of tags, and can be passed between processes as a
 * Parcelable. The setters return the same instance, so calls can be chained. writeToParcel and the
 * Parcel constructor must keep the same field order for an object to come back intact.
 */
package com.oppo.servicesdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ServiceInfo2 implements Parcelable {
    private String id = null;
    private String name = null;
    private String type = null;
    private String summary = null;
    /**
     * Starts as an empty list, so an object whose tags were never set writes an empty list rather
     * than null; setTags replaces the list reference outright.
     */
    private ArrayList<String> tags = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public ServiceInfo2 setName(String name) {
        this.name = name;
        return this;
    }

    public ServiceInfo2 setSummary(String summary) {
        this.summary = summary;
        return this;
    }

    public ServiceInfo2 setType(String type) {
        this.type = type;
        return this;
    }

    public ServiceInfo2 setTags(ArrayList<String> tags) {
        this.tags = tags;
        return this;
    }

    public ServiceInfo2 setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Reads the four strings and then the list in exactly the order writeToParcel writes them;
     * changing the order on one side only would shift every later field onto the wrong member.
     */
    public ServiceInfo2(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
        summary = in.readString();
        tags = in.readArrayList(ArrayList.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(summary);
        dest.writeList(tags);
    }

    /**
     * Parcel readers use this to rebuild instances: createFromParcel hands the parcel to the
     * reading constructor, and newArray allocates a typed array of the requested size with null
     * entries.
     */
    public static final Creator<ServiceInfo2> CREATOR = new Creator<ServiceInfo2>() {

        @Override
        public ServiceInfo2 createFromParcel(Parcel source) {
            return new ServiceInfo2(source);
        }

        @Override
        public ServiceInfo2[] newArray(int size) {
            return new ServiceInfo2[size];
        }
    };

    /**
     * Lets callers build an instance step by step, e.g. new ServiceInfo2().setId(a).setName(b).
     */
    public ServiceInfo2() {
    }
}
