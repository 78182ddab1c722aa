/*
 * Declares an empty abstract class with no members.
 */
package com.tapsdk.tapad.group.ads;

public abstract class Q_2 {
}
