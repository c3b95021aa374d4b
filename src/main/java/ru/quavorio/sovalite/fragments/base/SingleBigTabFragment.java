/*
 * Shows one ToolbarFragment as the only tab of a BigTabsFragment. create stores the inner
 * fragment's class and arguments, not the instance, in this fragment's arguments. onCreate builds
 * a fresh instance from them before calling super.onCreate, so the inner fragment exists by the
 * time the parent's creation runs. createFragments returns that instance.
 */
package ru.quavorio.sovalite.fragments.base;

import android.os.Bundle;

import androidx.annotation.Nullable;

public class SingleBigTabFragment extends BigTabsFragment {
	private ToolbarFragment fragment;

	private static final String EXTRA_FRAGMENT = "fragment";
	private static final String EXTRA_ARGS = "args";

	@Override
	protected ToolbarFragment[] createFragments() {
		return new ToolbarFragment[]{fragment};
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Arguments come only from create; a fragment made any other way fails here.
		if (args == null) {
			throw new RuntimeException("Arguments is null!");
		}
		Class<? extends ToolbarFragment> clazz = (Class<? extends ToolbarFragment>) args.getSerializable(EXTRA_FRAGMENT);
		try {
			// newInstance needs a public no-argument constructor; if it fails, the trace is
			// printed and fragment stays null.
			fragment = clazz.newInstance();
			fragment.setArguments(args.getBundle(EXTRA_ARGS));
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
	}

	public static SingleBigTabFragment create(ToolbarFragment fragment) {
		SingleBigTabFragment singleBigTabFragment = new SingleBigTabFragment();
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_FRAGMENT, fragment.getClass());
		args.putBundle(EXTRA_ARGS, fragment.getArguments());
		singleBigTabFragment.setArguments(args);
		return singleBigTabFragment;
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
	}
}
