/*
 * Wraps one servlet request and response pair with helpers for handlers: reading the body as UTF-8
 * text under a byte cap, decoding it as JSON through the held mapper, and writing an object back
 * as JSON. Lombok supplies fluent getters, setters for the two mutable fields, and a constructor
 * taking the request and response.
 */
package org.v2u.toy.jetty;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.eclipse.jetty.http.BadMessageException;
import org.v2u.toy.json.JsonMapper;

@Data @Accessors(fluent=true)
public class Exchange {
	private final HttpServletRequest req;
	private final HttpServletResponse res;
	/**
	 * Must be set before body(Class) or json is called, since both go straight through it.
	 */
	private JsonMapper jsonMapper;
	private int maxRequestBodySize;

	// The request body as UTF-8 text; over maxRequestBodySize bytes, 413 through the error handler
	@SneakyThrows
	public String body() {
		// A declared length over the cap is refused before any byte is read.
		if (req.getContentLengthLong() > maxRequestBodySize) {
			throw new BadMessageException(413);
		}
		// Reading one byte past the cap is enough to tell an oversized body: with a cap of 4, a
		// body of "12345" yields 5 bytes, and 5 > 4 gives 413.
		var bytes =req.getInputStream().readNBytes(maxRequestBodySize + 1); // a chunked body has no length
		if (bytes.length > maxRequestBodySize) {
			throw new BadMessageException(413);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public <B> B body(Class<B> bClass) {
		return jsonMapper.decode(body(), bClass);
	}

	@SneakyThrows
	public void json(Object obj) {
		// The content type with its charset is set before getWriter, so the writer encodes the
		// JSON as UTF-8.
		res.setContentType("application/json;charset=utf-8");
		res.getWriter().write(jsonMapper.encode(obj));
	}
}
