/*
 * Declares conversion between objects and JSON text, in both directions.
 */
package org.v2u.toy.json;

public interface JsonMapper {
    String encode(Object obj);

    <T> T decode(String json, Class<T> tClass);
}
