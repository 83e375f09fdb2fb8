package com.welrerex.lightshot.server;

import android.os.Handler;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.welrerex.lightshot.BuildConfig;
import com.welrerex.lightshot.LightshotApplication;
import com.welrerex.lightshot.utils.RPCConverterFactory;

import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the clients for the API server (JSON-RPC, see ServerApiInterface) and the upload server
 * (see UploadApiInterface). The system properties lightshot.base_url and lightshot.upload_url
 * point the app at another server; without them the BuildConfig URLs are used.
 */
public class RestAdapter {

    public static final String BASE_URL_PROPERTY = "lightshot.base_url";
    public static final String UPLOAD_URL_PROPERTY = "lightshot.upload_url";

    private static RestAdapter instance;

    private final String baseUrl;
    private final String uploadUrl;
    private final ServerApiInterface webService;
    private final UploadApiInterface uploadService;

    /**
     * One instance while the server URLs stay the same; a changed setting builds a new one.
     */
    public static synchronized RestAdapter getInstance(LightshotApplication application) {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, BuildConfig.BASE_URL);
        String uploadUrl = System.getProperty(UPLOAD_URL_PROPERTY, BuildConfig.UPLOAD_URL);
        if (instance == null || !instance.baseUrl.equals(baseUrl) || !instance.uploadUrl.equals(uploadUrl)) {
            instance = new RestAdapter(application, baseUrl, uploadUrl);
        }
        return instance;
    }

    private RestAdapter(LightshotApplication application, String baseUrl, String uploadUrl) {
        this.baseUrl = baseUrl;
        this.uploadUrl = uploadUrl;

        // Fields of any visibility are mapped, unknown keys are ignored, and Java names map to
        // snake case (userToken <-> user_token), as the response models expect.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);

        // Callers expect enqueue callbacks on the main thread, as Retrofit gives on a device.
        final Handler mainHandler = new Handler(application.getMainLooper());
        Executor mainThread = new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        };
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        webService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .callbackExecutor(mainThread)
                .addConverterFactory(RPCConverterFactory.create(objectMapper))
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build()
                .create(ServerApiInterface.class);

        // The upload server answers with XML, which ImageUploader reads as a String.
        uploadService = new Retrofit.Builder()
                .baseUrl(uploadUrl)
                .client(okHttpClient)
                .callbackExecutor(mainThread)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(UploadApiInterface.class);
    }

    public ServerApiInterface getWebService() {
        return webService;
    }

    public UploadApiInterface getUploadService() {
        return uploadService;
    }
}
