/*
 * Holds one process-wide slot for the current account's Backend, so screens reach it without
 * passing it along.
 */
package com.beldalio.prime;

/** State shared by the screens of one process. */
public final class AppRuntime {
    /** The logged-in account's backend, set by MainActivity on login; null while no one is logged in. */
    public static volatile Backend backend;
    private AppRuntime() {}
}
