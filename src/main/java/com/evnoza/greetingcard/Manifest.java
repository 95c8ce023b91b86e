/*
 * Holds the name of the app's custom push-messaging permission.
 */
package com.evnoza.greetingcard;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evnoza.greetingcard.permission.C2D_MESSAGE";
    }
}
