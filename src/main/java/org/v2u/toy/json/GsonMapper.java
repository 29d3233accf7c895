package org.v2u.toy.json;

import com.google.gson.Gson;

public class GsonMapper implements JsonMapper {
    private static final Gson self = new Gson();

    @Override
    public String encode(Object obj) {
        return self.toJson(obj);
    }

    @Override
    public <T> T decode(String json, Class<T> tClass) {
        return self.fromJson(json, tClass);
    }
}
