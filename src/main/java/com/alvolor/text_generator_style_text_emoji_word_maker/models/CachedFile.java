/*
 * Pairs a file path with a timestamp in milliseconds and an optional date group. It creates the
 * File lazily and compares instances by absolute path.
 */
package com.alvolor.text_generator_style_text_emoji_word_maker.models;

import java.io.File;

public class CachedFile {

    public long timestamp;

    public String path;

    public DateGroup group;

    private File file;

    public CachedFile(String path, String timestamp) {
        this.path = path;
        // The string is read as seconds and scaled to milliseconds, so "12" becomes 12000; a
        // string that is not a number throws NumberFormatException.
        this.timestamp = Long.parseLong(timestamp) * 1000;
    }

    public CachedFile(String path, long timestamp) {
        this.path = path;
        this.timestamp = timestamp;
    }

    public File getFile() {
        // The File is built on first access and then reused; setFile can replace it, which changes
        // both toString and equality.
        if(this.file== null) {
            this.file = new File(this.path);
        }
        return this.file;
    }

    public void setFile(File f) {
        this.file = f;
    }

    @Override
    public String toString() {
        // The absolute path of the file, made from the path when none was set. Equality depends
        // on this.
        return getFile().getAbsolutePath();
    }

    @Override
    public boolean equals(Object o) {
        return o.toString().equals(this.toString());
    }
}
