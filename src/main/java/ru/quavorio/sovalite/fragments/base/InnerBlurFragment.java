package ru.quavorio.sovalite.fragments.base;

/**
 * Marker interface for fragments with inner blur
 */
public interface InnerBlurFragment {
}
