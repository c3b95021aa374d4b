/*
 * Player listener that also receives a pager position and offset through consumePager.
 */
package ru.quavorio.sovalite.fragments.base;

import ru.quavorio.sovalite.audio.PlayerController;

public interface BottomPlayerFragment extends PlayerController.PlayerListener {
    void consumePager(int position, int offset);
}
