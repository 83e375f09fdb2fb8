package com.welrerex.lightshot.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welrerex.lightshot.server.models.BaseRequestData;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Hands RPCRequestBodyConverter to Retrofit for every BaseRequestData body, so each call goes out
 * as a JSON-RPC 2.0 envelope. Other bodies and all responses are left to the factories after it.
 */
public class RPCConverterFactory extends Converter.Factory {

    private final ObjectMapper mapper;

    private RPCConverterFactory(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public static RPCConverterFactory create(ObjectMapper mapper) {
        return new RPCConverterFactory(mapper);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (BaseRequestData.class.isAssignableFrom(getRawType(type))) {
            return new RPCRequestBodyConverter(mapper, mapper.writer());
        }
        return null;
    }
}
