/*
 * Describes one JSON-RPC request: the protocol version, a method name fixed by each subclass's
 * constructor, an id, and a typed parameter bean. getRPCMap turns that bean into a flat
 * name-to-value map by reflection. Keys come from @JsonProperty or the field name, converted from
 * camel case to snake case. The params field must be assigned before getRPCMap is called.
 */
package com.welrerex.lightshot.server.models;

import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequestData<T> implements Serializable {

    /**
     * Defaults to "2.0"; each request is sent with id "1" unless a caller changes it.
     */
    public String jsonrpc = "2.0";

    public String method;

    public String id = "1";

    public T params;

    public BaseRequestData(String method) {
        this.method = method;
    }

    /**
     * Marked ignored so Jackson does not treat this getter as an extra "RPCMap" property when
     * serializing the request.
     */
    @JsonIgnore
    public Map<String, Object> getRPCMap() {
        // Throws NullPointerException if params was never assigned. Only fields declared on the
        // bean's own class are read, not inherited ones.
        Class<?> clazz = params.getClass();

        HashMap<String, Object> bodyMap = new HashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            JsonProperty json = field.getAnnotation(JsonProperty.class);
            String name = field.getName();
            if (json != null) {
                name = json.value();
            }
            try {
                // An underscore goes before each uppercase letter that follows a character, then
                // the whole name is lowercased, e.g. "desiredThumbHeight" becomes
                // "desired_thumb_height". Names that are already lowercase, such as "app_token",
                // stay the same.
                name = name.replaceAll("(.)(\\p{Upper})", "$1_$2").toLowerCase();
                // Final fields are skipped. This also drops the hidden reference to the enclosing
                // request that a non-static inner bean carries.
                if (!Modifier.isFinal(field.getModifiers())) {
                    bodyMap.put(name, field.get(params));
                }
            } catch (IllegalAccessException e) {
                // A field that cannot be read is logged and left out of the map, and the loop
                // moves on to the next field.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        return bodyMap;
    }
}
