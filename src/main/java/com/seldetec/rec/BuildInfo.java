/*
 * Holds the app's version name and code as compile-time constants.
 */
package com.seldetec.rec;

final class BuildInfo {
    static final String VERSION = "1.0";
    static final int CODE = 1;
    private BuildInfo() {}
}
