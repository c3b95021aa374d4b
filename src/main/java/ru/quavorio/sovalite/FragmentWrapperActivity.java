/*
 * Hosts a single fragment inside MainActivity2 with the dock and mini player turned off. A caller
 * uses start() to pack the fragment class and its argument bundle into the intent and launch the
 * activity for a result. onCreate reads them back, builds the fragment by reflection and shows it.
 */
package ru.quavorio.sovalite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public class FragmentWrapperActivity extends MainActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener removes itself on the current page's first layout change, so hideMiniPlayer
        // runs once, after the page has first been laid out.
        getCurrentPage().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                getCurrentPage().removeOnLayoutChangeListener(this);
                hideMiniPlayer();
            }
        });
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Extras must be as written by start(): a Fragment subclass under "fragment" and a Bundle under
        // "args". Without an accessible no-arg constructor the exception is only printed and no
        // fragment is added.
        Class<? extends Fragment> cls = (Class<? extends Fragment>) intent.getSerializableExtra("fragment");
        Bundle args = intent.getBundleExtra("args");
        try {
            Fragment fragment = cls.newInstance();
            // Arguments are attached before showFragment, so the fragment can read them from its
            // first lifecycle callback.
            fragment.setArguments(args);
            showFragment(fragment);
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment Class travels as a Serializable extra. requestCode is returned to the calling
     * activity with the result.
     */
    public static void start(Activity context, Class<? extends Fragment> fragment, Bundle args, int requestCode) {
        Intent intent = new Intent(context, FragmentWrapperActivity.class);
        intent.putExtra("fragment", fragment);
        intent.putExtra("args", args);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true for every fragment, so the dock stays hidden whatever is shown.
     */
    @Override
    protected boolean shouldHideDock(Fragment fragment) {
        return true;
    }

    @Override
    protected boolean isMiniPlayerAllowed() {
        return false;
    }

    @Override
    protected boolean isStateIdByClassName() {
        return false;
    }
}
