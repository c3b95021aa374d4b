/*
 * Three-state status for data: still loading, loaded, or failed.
 */
package ru.quavorio.sovalite.utils;

public enum DataState {
    LOADING, LOADED, ERROR
}
