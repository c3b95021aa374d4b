/*
 * Loading status of some data: in progress, loaded, or failed.
 */
package ru.quavorio.sovalite.utils.generic;

public enum DataState {
    LOADING(),
    LOADED(),
    ERROR();
}
