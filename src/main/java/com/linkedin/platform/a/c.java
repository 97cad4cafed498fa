package com.linkedin.platform.a;

/**
 * Callback with a no-argument success method and a failure method that takes an error.
 */
public interface c {
    void a();

    void a(com.linkedin.platform.errors.b error);
}
