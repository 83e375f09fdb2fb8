/*
 * Retrofit interface for the separate upload server, which takes one multipart image post.
 */
package com.welrerex.lightshot.server;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

/**
 * @see ServerApiInterface
 */
public interface UploadApiInterface {

    /**
     * The timestamp and hash travel as path segments, and the reply comes back as a raw String.
     */
    @Multipart
    @POST("/upload/{unixtime}/{hash}/")
    Call<String> uploadImage(@Path("unixtime")long unixtime, @Path("hash") String hash, @PartMap Map<String, RequestBody> map);
}
