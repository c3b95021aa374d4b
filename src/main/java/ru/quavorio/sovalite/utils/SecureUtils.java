/*
 * Declares an empty public class with no fields or methods.
 */
package ru.quavorio.sovalite.utils;

public class SecureUtils {
}
