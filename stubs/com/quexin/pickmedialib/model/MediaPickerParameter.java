// Stand-in for the media picker library com.quexin.pickmedialib, which no registry serves: only the members this app calls.
package com.quexin.pickmedialib.model;

/** What to pick: a kind of media, how many files at most, and the request code the result carries. */
public class MediaPickerParameter {
    private String mimeType = "*/*";
    private int max = Integer.MAX_VALUE;
    private int requestCode;

    public MediaPickerParameter image() {
        mimeType = "image/*";
        return this;
    }

    public MediaPickerParameter video() {
        mimeType = "video/*";
        return this;
    }

    public MediaPickerParameter audio() {
        mimeType = "audio/*";
        return this;
    }

    public MediaPickerParameter max(int max) {
        this.max = max;
        return this;
    }

    public MediaPickerParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getMax() {
        return max;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
