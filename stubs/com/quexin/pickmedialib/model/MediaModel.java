// Stand-in for the media picker library com.quexin.pickmedialib, which no registry serves: only the members this app calls.
package com.quexin.pickmedialib.model;

import java.io.Serializable;

/** A picked file: the Uri to read it from, its name and its size in bytes. */
public class MediaModel implements Serializable {
    private final String path;
    private final String name;
    private final long size;

    public MediaModel(String path, String name, long size) {
        this.path = path;
        this.name = name;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
