/*
 * Signals a request body larger than the service reads; as an IOException it can be raised during
 * stream reads.
 */
package com.dradelor.desktop.printing.assistant.security;

import java.io.IOException;

/**
 * A print request whose body exceeds the size the service will read.
 */
public class RequestTooLargeException extends IOException {

    public RequestTooLargeException() {
        super("The print request is too large.");
    }
}
