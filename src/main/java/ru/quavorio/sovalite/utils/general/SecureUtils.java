/*
 * Declares an empty public class with no members.
 */
package ru.quavorio.sovalite.utils.general;

public class SecureUtils {
}
