/*
 * Holds a JSON-RPC reply: its version, its id and a typed result.
 */
package com.welrerex.lightshot.server.models;

import java.io.Serializable;

public class BaseResponseData<T> implements Serializable {

    public String jsonrpc;

    public String id;

    public T result;
}
