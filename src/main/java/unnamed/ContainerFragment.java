/*
 * Wraps a ToolbarTextFragment inside a tab container so it can be shown through BaseTabsFragment.
 * wrap stores the fragment's class and arguments, and onCreate rebuilds the fragment from them as
 * the container's only child.
 */
package unnamed;

import android.os.Bundle;

public class ContainerFragment extends BaseTabsFragment
{
	private ToolbarTextFragment contentFragment;

	@Override
	protected ToolbarTextFragment[] createChildFragments() {
		return new ToolbarTextFragment[] {contentFragment};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if(args == null)
			throw new RuntimeException("Arguments is null!");
		// The class is read back from the "fragment" entry that wrap stores. The "args" bundle is
		// then given to the fresh instance.
		Class<? extends ToolbarTextFragment> fragmentClass = (Class<? extends ToolbarTextFragment>) args.getSerializable("fragment");
		assert  fragmentClass != null;
		try {
			contentFragment = fragmentClass.newInstance();
			contentFragment.setArguments(args.getBundle("args"));
		}catch (Exception e)
		{
			e.printStackTrace();
		}
		// contentFragment is assigned before super.onCreate, so createChildFragments already has
		// it if the base class calls it during onCreate.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void reloadTabs()
	{
		super.reloadTabs();
	}

	/**
	 * Only the class and its arguments are saved, not the instance. The child is later rebuilt
	 * through its no-arg constructor, and any other state on the passed fragment does not carry
	 * over.
	 */
	public static ContainerFragment wrap(ToolbarTextFragment fragment)
	{
		ContainerFragment container = new ContainerFragment();
		Bundle args = new Bundle();
		args.putSerializable("fragment", fragment.getClass());
		args.putBundle("args", fragment.getArguments());
		container.setArguments(args);
		return container;
	}
}
