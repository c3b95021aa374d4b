/*
 * Static helpers for the bottom navigation bar. applyTitleState sets label visibility from a
 * setting, and fillNavigation rebuilds the items from BottomNavTab.visibleTabs in order.
 * loadCounters requests unread counts, stores them in badgeCounts, and only then posts events, so
 * listeners that read badgeCounts see the new values.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.bottomnav.BottomNavTab;
import ru.quavorio.sovalite.core.AppSettings;
import ru.quavorio.sovalite.core.api.ApiCallback;

public class BottomNavHelper
{
	/**
	 * Applies the state of visibility of labels on bottom navigation panel
	 * @param bottomBar BottomNavigationPanel itself
	 */
	public static void applyTitleState(AHBottomNavigation bottomBar) {
		// With the shift setting on, only the active tab shows its label; with it off, every label
		// is hidden.
		AHBottomNavigation.TitleState state = AppSettings.isBottomShift() ? AHBottomNavigation.TitleState.SHOW_WHEN_ACTIVE : AHBottomNavigation.TitleState.ALWAYS_HIDE;
		bottomBar.setTitleState(state);
	}

	/**
	 * Fills the items in the panel.
	 * @param bottomBar Panel itself.
	 */
	@SuppressLint("RestrictedApi")
	public static void fillNavigation(AHBottomNavigation bottomBar)
	{
		// Clearing first means repeated calls replace the items instead of appending duplicates.
		bottomBar.removeAllItems();
		List<AHBottomNavigationItem> bottomBarItems = new ArrayList<>();
		for (BottomNavTab tab : BottomNavTab.visibleTabs)
		{
			bottomBarItems.add(new AHBottomNavigationItem(tab.title, tab.iconRes));
		}
		bottomBar.addItems(bottomBarItems);
	}

	/**
	 * Keyed by the BADGE_ID_ values.
	 */
	public static SparseIntArray badgeCounts = new SparseIntArray();

	/**
	 * Mutable statics used as keys into badgeCounts; the messages count goes under 2 and the
	 * notifications count under 3.
	 */
	public static int BADGE_ID_MESSAGES = 2, BADGE_ID_NOTIFICATIONS = 3;

	public static void loadCounters() {
		new UnreadCountsRequest().exec(new ApiCallback()
		{
			@Override
			public void onSuccess(Object result) {
				onCountersLoaded((UnreadCountsRequest.Counters) result);
			}

			public void onCountersLoaded(UnreadCountsRequest.Counters result) {
				badgeCounts.put(BADGE_ID_MESSAGES, result.messages);
				badgeCounts.put(BADGE_ID_NOTIFICATIONS, result.notifications);

				EventDispatcher.postEvent(new UnreadCounterEvent(result.messages));
				EventDispatcher.postEvent(new SettingIntEvent(result.notifications));
			}

			@Override
			public void onFailed(Exception exception) {
				// On failure the error is only printed, badgeCounts keeps its old values, and no
				// event is posted.
				exception.printStackTrace();
			}

		});
	}
}
