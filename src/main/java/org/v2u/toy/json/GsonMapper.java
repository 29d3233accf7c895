/*
 * Converts objects to and from JSON text by delegating to Gson.
 */
package org.v2u.toy.json;

import com.google.gson.Gson;

public class GsonMapper implements JsonMapper {
    /**
     * One Gson instance shared by every GsonMapper object.
     */
    private static final Gson gson = new Gson();

    @Override
    public String encode(Object obj) {
        return gson.toJson(obj);
    }

    @Override
    public <T> T decode(String json, Class<T> tClass) {
        return gson.fromJson(json, tClass);
    }
}
