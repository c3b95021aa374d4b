/*
 * The app's own addition to the image viewer library, kept in the library's package so that it
 * reaches the viewer's pager: it keeps two photos on each side of the current one loaded so that
 * paging shows them at once.
 */
package com.stfalcon.frescoimageviewer;

public final class ModIVAdapter {
    private ModIVAdapter() {
    }

    public static void install(ImageViewer viewer) {
        ModSTDListener.viewerView(viewer).pager.setOffscreenPageLimit(2);
    }
}
