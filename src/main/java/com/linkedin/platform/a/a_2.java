package com.linkedin.platform.a;

import com.linkedin.platform.errors.LIApiError;

/**
 * Callback with two overloads: one receives a parsed response, the other an API error.
 */
public interface a_2 {
    /**
     * Receives the response built from the reply.
     */
    void a(b response);

    /**
     * Receives the error when the call does not succeed.
     */
    void a(LIApiError error);
}
