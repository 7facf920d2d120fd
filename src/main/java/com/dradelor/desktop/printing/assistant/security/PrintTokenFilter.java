/*
 * Checks each request for the shared print token and caps request bodies. /api/health passes
 * without the token. Every other request needs a configured token and a matching X-Print-Token
 * header, or it gets 503 or 401 in plain text. Requests that pass, health included, go through
 * limitBody, which refuses a declared oversize and otherwise wraps the request so the body is
 * limited as it is read.
 */
package com.dradelor.desktop.printing.assistant.security;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Only lets through requests that carry the shared token secret (X-Print-Token).
 * Everything else is refused. /api/health stays open for status checks.
 * Every request that passes has its body size limited.
 */
@Component
public class PrintTokenFilter implements Filter {

    private static final String HEADER = "X-Print-Token";

    /** The largest body the service will read: eight megabytes. */
    static final long MAX_BODY_BYTES = 8L * 1024 * 1024;

    /**
     * This has the same success, code and message shape as the controller's error bodies, written
     * by hand because the filter answers before any controller runs.
     */
    private static final String TOO_LARGE_JSON =
            "{\"success\":false,\"code\":\"REQUEST_TOO_LARGE\","
                    + "\"message\":\"The print request is too large.\"}";

    private final String configuredToken;

    public PrintTokenFilter(@Value("${gulani.print.token:}") String configuredToken) {
        this.configuredToken = configuredToken == null ? "" : configuredToken;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // Liveness / proof endpoint stays public.
        if ("/api/health".equals(req.getRequestURI())) {
            limitBody(req, res, chain);
            return;
        }

        // With no token configured, every path except health is refused with 503, whatever header
        // is sent.
        if (configuredToken.isEmpty()) {
            res.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            res.getWriter().write("Print token not configured");
            return;
        }
        String provided = req.getHeader(HEADER);
        // A missing header and a wrong one both give 401.
        if (provided == null || !constantTimeEquals(configuredToken, provided)) {
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            res.getWriter().write("Unauthorized");
            return;
        }
        limitBody(req, res, chain);
    }

    private static void limitBody(HttpServletRequest req, HttpServletResponse res,
                                  FilterChain chain) throws IOException, ServletException {
        // Refuse a declared oversize up front.
        if (req.getContentLengthLong() > MAX_BODY_BYTES) {
            writeTooLarge(res);
            return;
        }
        // A body that does not declare its length is limited as it is read.
        chain.doFilter(new LimitedBodyRequest(req, MAX_BODY_BYTES), res);
    }

    static void writeTooLarge(HttpServletResponse res) throws IOException {
        res.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        res.getWriter().write(TOO_LARGE_JSON);
    }

    private static boolean constantTimeEquals(String a, String b) {
        // This compares the UTF-8 bytes with MessageDigest.isEqual, which returns false when the
        // lengths differ.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
