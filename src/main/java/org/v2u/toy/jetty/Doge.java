/*
 * Builds an embedded Jetty HTTP server whose routes and filters are lambdas that receive a
 * per-request Exchange. Callers set fields through the fluent accessors and register routes and
 * filters, optionally nested under group prefixes, then call start, which builds the thread pool,
 * connector and handler list around the shared servlet context. A request passes through the
 * matching filters, each of which may run the supplied Runnable to continue the chain, before it
 * reaches the matching route servlet. Every filter and route invocation builds a fresh Exchange
 * from the factory.
 */
package org.v2u.toy.jetty;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.v2u.toy.json.GsonMapper;
import org.v2u.toy.json.JsonMapper;

public class Doge {
	
	/**
	 * One GsonMapper is shared by all exchanges this server creates, and each request gets a new
	 * Exchange with that mapper attached.
	 */
	public static Server<Exchange> create() {
		final JsonMapper jsonMapper_ = new GsonMapper();
		return new Server<Exchange>((req, res) -> {
			Exchange exchange = new Exchange(req, res);
			exchange.jsonMapper(jsonMapper_);
			return exchange;
		});
	}
		
	@Data @Accessors(fluent=true)
	public static class Server<T extends Exchange> {
		
		// Constructor
		public Server(ExchangeFactory<T> exchangeFactory) {
			this.exchangeFactory = exchangeFactory;
		}
		
		/**
		 * The body limit is read from the field at request time, so every exchange gets the
		 * server's current value.
		 */
		protected T makeExchange(HttpServletRequest req, HttpServletResponse res) {
			T exchange = exchangeFactory.create(req, res);
			exchange.maxRequestBodySize(maxRequestBodySize);
			return exchange;
		}

		// Core HttpServer and its configuration
		private final ExchangeFactory<T> exchangeFactory;
		private org.eclipse.jetty.server.Server server;
		private int port =8080;
		private int maxRequestBodySize =2 * 1024 * 1024;  // max request payload size in bytes
		private int acceptQueueSize =512;
		private int idleTimeout =30;               // in seconds
		private int requestHeaderSize =16 * 1024;  // max size of a request's header in bytes
		private int responseHeaderSize =16 * 1024; // max size of a response's header in bytes
		private int outputBufferSize =32 * 1024;
		private int minThreads =8;
		/**
		 * The pool never has fewer than 64 threads; with 16 processors the default is 128.
		 */
		private int maxThreads =Math.max(64, Runtime.getRuntime().availableProcessors() * 8);
		private int stopTimeout =5;                // in seconds

		private String staticDir =null;           // if null, no static files are served
		private ErrorHandler errorHandler =new ErrorHandler();
			// error handler of the main context
			
		// Routes are implemented as servlets in ServletContextHandler
		private final Deque<String> pathStack =new ArrayDeque<>();
		/**
		 * All routes, filters and static file serving share this single context.
		 */
		private final ServletContextHandler mainContext =new ServletContextHandler();

		@SneakyThrows
		public Server<T> start() {
			var pool =new QueuedThreadPool();
			pool.setName("DOGE");
			pool.setMinThreads(minThreads);
			pool.setMaxThreads(maxThreads);
			// The pool takes an int in milliseconds, so the default of 30 seconds becomes 30000.
			pool.setIdleTimeout((int)Duration.ofSeconds(idleTimeout).toMillis());
			server =new org.eclipse.jetty.server.Server(pool);
			server.setStopTimeout(Duration.ofSeconds(stopTimeout).toMillis());
			server.setStopAtShutdown(true);
			var httpConfig =new HttpConfiguration();
			httpConfig.setRequestHeaderSize(requestHeaderSize);
			httpConfig.setResponseHeaderSize(responseHeaderSize);
			httpConfig.setOutputBufferSize(outputBufferSize);
			var http =new ServerConnector(server, new HttpConnectionFactory(httpConfig));
			http.setPort(port);
			http.setIdleTimeout(Duration.ofSeconds(idleTimeout).toMillis());
			http.setAcceptQueueSize(acceptQueueSize);
			server.addConnector(http);
			// Handlers are installed before server.start so that the main context starts along
			// with the server.
			setDefaultHandlers();
			server.start();
			return this;
		}
		
		@SneakyThrows
		protected void setDefaultHandlers() {
			HandlerList handlerList =new HandlerList();
			mainContext.setErrorHandler(errorHandler);
			if (staticDir != null) {
				// The static directory becomes the context's base resource, and DefaultServlet
				// serves files from it.
				mainContext.setBaseResource(Resource.newResource(new File(staticDir)));
				var defaultServlet =new DefaultServlet();
				var holder =new ServletHolder("default", defaultServlet);
				holder.setInitParameter("dirAllowed", "true");
				mainContext.addServlet(holder, "/*");
			}
			handlerList.addHandler(mainContext);
			server.setHandler(handlerList);
		}
		
		public Server<T> route(String path, Consumer<T> fn) {
			var servlet =new HttpServlet() {
				@Override
				protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
					fn.accept(makeExchange(req, res));
				}
			};
			String fullPath =buildFullPath(path);
			mainContext.addServlet(new ServletHolder(servlet), fullPath);
			return this;
		}
		
		public Server<T> filter(String path, BiConsumer<T, Runnable> fn) {
			var filter =new HttpFilter() {
				@Override
				protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) {
					// Checked exceptions from the rest of the chain are wrapped in
					// RuntimeException so that next can be a plain Runnable. If fn never runs
					// next, the request ends at this filter.
					Runnable next =() -> {
						try {
							chain.doFilter(req, res);
						} catch (IOException | ServletException e) {
							throw new RuntimeException(e);
						}
					};
					fn.accept(makeExchange(req, res), next);
				}
			};
			String fullPath =buildFullPath(path);
			// The filter runs only on REQUEST dispatches, not on forwards, includes or error
			// dispatches.
			mainContext.addFilter(new FilterHolder(filter), fullPath, EnumSet.of(DispatcherType.REQUEST));
			return this;
		}
		
		public Server<T> group(String path, Runnable groupRoutes) {
			// The finally block pops the prefix even if groupRoutes throws, so a failed group
			// cannot leak its prefix into later registrations.
			pathStack.push(normalizePath(path));
			try {
				groupRoutes.run();
			} finally {
				pathStack.pop();
			}
			return this;
		}
		
		protected String buildFullPath(String path) {
			StringBuilder fullPath =new StringBuilder();
			// ArrayDeque iterates from the most recent push, so inserting each part at the front
			// puts the outermost prefix first. For example, group "api" then group "v1" with route
			// "users" gives "/api/v1/users".
			for (String part : pathStack) {
				fullPath.insert(0, part);
			}
			fullPath.append(normalizePath(path));
			// A group of "" pushes "/", so route "x" first builds "//x", and this pass turns it
			// into "/x".
			return normalizePath(fullPath.toString());
		}
		
		protected String normalizePath(String path) {
			// Strips leading and trailing slashes, collapses runs of slashes and prefixes a single
			// slash. For example, "//a//b/" becomes "/a/b", and both "" and "/" become "/".
			return "/" + path.replaceFirst("^/+", "").replaceFirst("/+$", "").replaceAll("/{2,}", "/");
		}
		
	}
}
