/*
 * Marks a fragment that binds the status bar itself through bindStatusbar.
 */
package ru.quavorio.sovalite.fragments.base;

public interface OverrideStatusbarFragment {
    void bindStatusbar();
}
