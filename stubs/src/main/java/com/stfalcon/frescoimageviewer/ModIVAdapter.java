/*
 * Part of the stand-in for the stfalcon FrescoImageViewer library (see ImageViewer): the app's
 * change to the viewer's pages, which keeps two photos on each side of the current one loaded so
 * that paging shows them at once.
 */
package com.stfalcon.frescoimageviewer;

public final class ModIVAdapter {
    private ModIVAdapter() {
    }

    public static void install(ImageViewer viewer) {
        ModSTDListener.viewerView(viewer).pager.setOffscreenPageLimit(2);
    }
}
