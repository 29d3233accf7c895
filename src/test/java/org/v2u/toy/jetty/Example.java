/*
 * Runs a demo server on the port from the first argument (8080 by default) with an optional static
 * directory from the second, serving a JSON greeting, a JSON echo and a token-guarded /api/secret.
 */
package org.v2u.toy.jetty;

import java.util.Map;

import com.google.gson.JsonObject;

public class Example {
	public static void main(String[] args) {
		var doge =Doge.create()
			.port(args.length > 0 ? Integer.parseInt(args[0]) : 8080)
			.staticDir(args.length > 1 ? args[1] : null);
		doge.route("/hello", ex -> ex.json(Map.of("hello", "doge")))
			.route("/echo", ex -> ex.json(ex.body(JsonObject.class)))
			.group("/api", () -> doge
				.filter("/*", (ex, next) -> {
					if (ex.req().getHeader("X-Token") == null) {
						ex.res().setStatus(401);
					} else {
						next.run();
					}
				})
				.route("/secret", ex -> ex.json(Map.of("secret", 42))))
			.start();
	}
}
