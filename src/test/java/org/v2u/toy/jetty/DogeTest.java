/*
 * Starts a real Doge server on a free port in each test and drives it over HTTP with the JDK
 * client, checking routing, filters, group prefixes, static files, error pages, Jetty settings,
 * custom exchanges, JSON and the body cap. start keeps the running server so stop can shut it down
 * after every test, and to builds URLs from the port Jetty actually bound.
 */
package org.v2u.toy.jetty;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.JsonObject;

import lombok.SneakyThrows;

import org.eclipse.jetty.server.handler.ErrorHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DogeTest {
	static final HttpClient client =HttpClient.newHttpClient();
	Doge.Server<?> server;

	void start(Doge.Server<?> doge) {
		// Port 0 lets the system pick a free port, so tests never clash over a fixed one.
		server =doge.port(0).start();
	}

	@AfterEach @SneakyThrows
	void stop() {
		// Relies on every test having called start, otherwise server is still null here.
		server.server().stop();
	}

	HttpRequest.Builder to(String path) {
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.server().getURI().getPort() + path));
	}

	@SneakyThrows
	static HttpResponse<String> send(HttpRequest.Builder req) {
		return client.send(req.build(), BodyHandlers.ofString());
	}

	HttpResponse<String> get(String path) {
		return send(to(path));
	}

	HttpResponse<String> post(String path, BodyPublisher body) {
		return send(to(path).POST(body));
	}

	@SneakyThrows
	static void write(Exchange ex, String text) {
		ex.res().getWriter().write(text);
	}

	@Test
	void routeAnswers() {
		start(Doge.create().route("/hi", ex -> write(ex, "hi " + ex.req().getMethod())));
		assertEquals("hi GET", get("/hi").body());
	}

	@Test
	void filterStopsOrPassesOnThroughNext() {
		var doge =Doge.create();
		// Calls made on the same doge inside the group lambda are registered under the "/api"
		// prefix.
		start(doge.group("/api", () -> doge
			.filter("/*", (ex, next) -> {
				// Without a token the filter sets 401 and never calls next, so the route does not
				// run and the body stays empty.
				if (ex.req().getHeader("X-Token") == null) {
					ex.res().setStatus(401);
				} else {
					next.run();
				}
			})
			.route("/secret", ex -> write(ex, "secret"))));
		assertEquals(401, get("/api/secret").statusCode());
		assertEquals("secret", send(to("/api/secret").header("X-Token", "t")).body());
	}

	@Test
	void nestedGroupsPrefixTheirRoutes() {
		var doge =Doge.create();
		// Extra and trailing slashes are collapsed when prefixes join: "//a/" + "b//" + "c//d/" is
		// served at /a/b/c/d.
		start(doge.group("//a/", () -> doge.group("b//", () -> doge.route("c//d/", ex -> write(ex, "abcd"))))
			.route("/e", ex -> write(ex, "e"))
			.group("/a", () -> doge.route("/", ex -> write(ex, "a")))
			.group("/", () -> doge.route("/f", ex -> write(ex, "f"))));
		assertEquals("abcd", get("/a/b/c/d").body());
		assertEquals("a", get("/a").body());
		assertEquals("f", get("/f").body());
		// c/d exists only under /a/b, so the bare path finds nothing.
		assertEquals(404, get("/c/d").statusCode());
		assertEquals("e", get("/e").body());
	}

	@Test @SneakyThrows
	void staticDirServesFilesAndListsFolders(@TempDir Path dir) {
		Files.writeString(dir.resolve("a.txt"), "static a");
		Files.createDirectory(dir.resolve("sub"));
		start(Doge.create().staticDir(dir.toString()));
		assertEquals("static a", get("/a.txt").body());
		// The root of the static directory answers with a listing that names the subfolder.
		assertTrue(get("/").body().contains("sub/"));
	}

	@Test
	void errorHandlerWritesTheNotFoundPage() {
		start(Doge.create().errorHandler(new ErrorHandler() {
			@Override
			protected void writeErrorPage(HttpServletRequest req, Writer writer, int code, String message, boolean showStacks) throws IOException {
				writer.write("doge says " + code);
			}
		}));
		var res =get("/nothing");
		assertEquals(404, res.statusCode());
		assertEquals("doge says 404", res.body());
	}

	@Test
	void settingsReachJetty() {
		start(Doge.create().requestHeaderSize(1024));
		// A 2048-byte header is over the 1024-byte limit, so Jetty answers 431 before any route.
		assertEquals(431, send(to("/").header("X-Big", "x".repeat(2048))).statusCode());
	}

	static class MyExchange extends Exchange {
		MyExchange(HttpServletRequest req, HttpServletResponse res) {
			super(req, res);
		}
	}

	@Test
	void customExchangeReachesTheHandler() {
		// The constructor takes the factory that builds the exchange for each request, so handlers
		// receive a MyExchange.
		start(new Doge.Server<>(MyExchange::new).route("/who", ex -> write(ex, ex.getClass().getSimpleName())));
		assertEquals("MyExchange", get("/who").body());
	}

	@Test
	void jsonRoundTrip() {
		start(Doge.create().route("/echo", ex -> {
			var obj =ex.body(JsonObject.class);
			obj.addProperty("n", obj.get("n").getAsInt() + 1);
			ex.json(obj);
		}));
		// The "é" checks that UTF-8 survives both the decoding of the body and the encoding of the
		// reply.
		var res =post("/echo", BodyPublishers.ofString("{\"n\":1,\"s\":\"é\"}"));
		assertEquals("application/json;charset=utf-8", res.headers().firstValue("Content-Type").orElse(""));
		assertEquals("{\"n\":2,\"s\":\"é\"}", res.body());
	}

	@Test
	void bodyOverTheCapGets413AndTheHandlerStops() {
		var ran =new AtomicBoolean();
		start(Doge.create().maxRequestBodySize(4).route("/in", ex -> {
			var body =ex.body();
			ran.set(true);
			write(ex, body);
		}));
		// A body of exactly the cap, 4 bytes, passes.
		assertEquals("1234", post("/in", BodyPublishers.ofString("1234")).body());
		// The first request set the flag; clearing it lets the final check see only the two
		// oversized requests.
		ran.set(false);
		// Content-Length 5 is over the cap of 4, so body() throws before reading.
		assertEquals(413, post("/in", BodyPublishers.ofString("12345")).statusCode());
		// A stream publisher has no known length, so the body goes out chunked and only the capped
		// read catches it.
		var chunked =BodyPublishers.ofInputStream(() -> new ByteArrayInputStream("12345".getBytes()));
		assertEquals(413, post("/in", chunked).statusCode());
		// body() throws before ran.set, so the handler stops in both oversized cases.
		assertFalse(ran.get());
	}
}
