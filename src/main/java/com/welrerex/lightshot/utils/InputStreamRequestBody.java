/*
 * Streams the content behind a Uri into an OkHttp request body. Each write opens the stream again
 * through the ContentResolver, so the whole image is never held in memory.
 */
package com.welrerex.lightshot.utils;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class InputStreamRequestBody extends RequestBody {
    private final MediaType mime;
    private final Context context;
    private final Uri uri;

    private static final int BUFFER_SIZE = 2048 * 2;

    public InputStreamRequestBody(Context context, Uri uri, MediaType mime) {
        this.context = context;
        this.uri = uri;
        this.mime = mime;
    }

    @Override
    public MediaType contentType() {
        return mime;
    }

    @Override
    public long contentLength() throws IOException {
        // The length is unknown, so -1 makes OkHttp send the body without a Content-Length.
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(context.getContentResolver().openInputStream(uri));

            // Reads up to 4096 bytes per pass into the sink's buffer and flushes each chunk until
            // the source ends.
            while (source.read(sink.buffer(), BUFFER_SIZE) != -1) {
                sink.flush();
            }
        } finally {
            if (source != null) Util.closeQuietly(source);
        }
    }
}
