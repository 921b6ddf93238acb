/*
 * A marker annotation with no members; the default retention keeps it in class files only.
 */
package com.melrelix.mtmoduledemo;

public @interface NonNull {
}
