/*
 * A Retrofit converter that turns a BaseRequestData into a JSON-RPC 2.0 request body. The method
 * name and the getRPCMap() parameters go into a JSONRPC2Request. Its JSON text is then sent as
 * UTF-8 bytes with a JSON media type.
 */
package com.welrerex.lightshot.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.welrerex.lightshot.server.models.BaseRequestData;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

class RPCRequestBodyConverter implements Converter<BaseRequestData, RequestBody> {

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private final ObjectMapper mapper;
    private final ObjectWriter writer;

    public RPCRequestBodyConverter(ObjectMapper mapper, ObjectWriter writer) {
        this.mapper = mapper;
        this.writer = writer;
    }


    @Override
    public RequestBody convert(BaseRequestData requestData) throws IOException {
        // The id comes from the clock in milliseconds, for example req-123 at 123 ms, so requests
        // built in the same millisecond share an id.
        String requestId = "req-" + System.currentTimeMillis();
        JSONRPC2Request request = new JSONRPC2Request(requestData.method, requestData.getRPCMap(), requestId);
        return RequestBody.create(MEDIA_TYPE, request.toJSONString().getBytes("UTF-8"));
    }
}
