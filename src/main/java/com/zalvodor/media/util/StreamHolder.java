/*
 * Holds either an open input stream or an in-memory byte array, with public flags tracking its
 * state. close releases both once, and the closed flag makes later calls return at once.
 */
package com.zalvodor.media.util;

import java.io.InputStream;

public class StreamHolder {
    public InputStream stream;
    public byte[] data;
    public boolean open=true;
    public boolean pending=false;
    public long length;
    public boolean closed=false;
    public boolean cached=false;

    public StreamHolder() { }

    public StreamHolder(byte[] input) { data = input; length=data.length; }

    public void setCached(boolean cached) { this.cached = cached; }

    public void close(boolean remove) {
        if (closed) return;
        closed=true;
        data = null;
        stream=TextUtil.closeStream(stream);
    }

    public void prepare() {

    }
}
