/*
 * Creates the per-request Exchange that a server hands to its routes and filters.
 */
package org.v2u.toy.jetty;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface ExchangeFactory<T extends Exchange> {
	T create(HttpServletRequest req, HttpServletResponse res);
}
