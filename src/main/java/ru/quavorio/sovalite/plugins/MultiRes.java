/*
 * Resources subclass that lets extra Resources objects answer lookups before its own tables do.
 * Each overridden getter walks injectedResources in list order and returns the first result that
 * does not throw NotFoundException. If none answers, it falls back to the base Resources built
 * from the AssetManager given to the constructor. Only layouts, values by id or name, strings,
 * dimensions, integers and resource package names go through the list. Every other getter resolves
 * against the base tables alone.
 */
package ru.quavorio.sovalite.plugins;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class MultiRes extends Resources {
    public MultiRes(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    /**
     * Order sets priority: an earlier entry shadows a later one that resolves the same id. With an
     * empty list, every overridden lookup goes straight to super.
     */
    public List<Resources> injectedResources = new ArrayList<>();

    @NonNull
    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        for(Resources res : injectedResources) {
            try {
                return res.getLayout(id);
            } catch (Resources.NotFoundException e) {

            }
        }
        // Reached only when the list is empty or every entry threw NotFoundException. The base
        // lookup then either answers or throws NotFoundException itself.
        return super.getLayout(id);
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        for(Resources res : injectedResources) {
            try {
                res.getValue(id, outValue, resolveRefs);
                // Returning at once keeps a later entry or super from overwriting outValue after
                // the first entry has filled it.
                return;
            } catch (Resources.NotFoundException e) {

            }
        }
        super.getValue(id, outValue, resolveRefs);
    }

    @NonNull
    @Override
    public String getString(int id) throws NotFoundException {
        for(Resources res : injectedResources) {
            try {
                return res.getString(id);
            } catch (Resources.NotFoundException e) {

            }
        }
        return super.getString(id);
    }

    @Override
    public void getValue(String name, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        for(Resources res : injectedResources) {
            try {
                res.getValue(name, outValue, resolveRefs);
                return;
            } catch (Resources.NotFoundException e) {

            }
        }
        // Same first-match-wins search as the id overload, but keyed by resource name.
        super.getValue(name, outValue, resolveRefs);
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        for(Resources res : injectedResources) {
            try {
                return res.getDimension(id);
            } catch (Resources.NotFoundException e) {

            }
        }
        return super.getDimension(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        for(Resources res : injectedResources) {
            try {
                return res.getInteger(id);
            } catch (Resources.NotFoundException e) {

            }
        }
        return super.getInteger(id);
    }

    @Override
    public String getResourcePackageName(int resid) throws NotFoundException {
        for(Resources res : injectedResources) {
            try {
                // The id is handed unchanged to each injected Resources, so an injected one that
                // recognises the id reports its own package name first.
                return res.getResourcePackageName(resid);
            } catch (Resources.NotFoundException e) {

            }
        }
        return super.getResourcePackageName(resid);
    }
}
