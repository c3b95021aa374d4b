/*
 * Contract for a plugin that supplies menu items for a context and handles a clicked item,
 * returning a boolean.
 */
package ru.quavorio.sovalite.plugins;

import android.content.Context;
import android.view.MenuItem;

import java.util.List;

import ru.quavorio.sovalite.ContainerActivity;

public interface MenuPlugin {
    List<MenuItem> getItems(Context context);
    boolean onItemClicked(MenuItem s, ContainerActivity context);
}
