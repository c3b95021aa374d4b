/*
 * Two size presets for the dialog list; avatar dp and text sp values are converted to pixels once,
 * through SVApp, when the enum first loads.
 */
package ru.quavorio.sovalite.utils.generic;

import androidx.annotation.Dimension;

import ru.quavorio.sovalite.SVApp;

public enum InterfaceScale {

    NORMAL(48f, 15f),
    BIGGER(60f, 17.5f);

    public final int dialogAvatarPx;
    public final int dialogTextPx;

    InterfaceScale(@Dimension(unit = Dimension.DP) float dialogAvatarDp, @Dimension(unit = Dimension.SP) float dialogTextSp) {
        this.dialogAvatarPx = SVApp.dpToPx(dialogAvatarDp);
        this.dialogTextPx = SVApp.spToPx(dialogTextSp);
    }
}
