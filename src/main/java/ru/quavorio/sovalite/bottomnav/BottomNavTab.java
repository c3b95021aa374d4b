/*
 * Defines the tabs that can appear in the bottom navigation bar. Each tab holds a menu id, an icon
 * resource and a title string that is resolved once, when the constant is built. Shared static
 * state splits the tabs into visibleTabs, read from AppSettings, and hiddenTabs. updateTabs
 * rebuilds both lists and publishes the tab positions that BottomNavHelper and moreIndex rely on.
 */
package ru.quavorio.sovalite.bottomnav;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.R;
import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.AppSettings;

import unnamed.BottomNavHelper;

public enum BottomNavTab {
	NEWS(R.id.nav_news, R.drawable.ic_instadev2_outline, R.string.title_newsfeed), DISCOVER(R.id.nav_feed, R.drawable.vkui_icon_explore_outline_28, R.string.title_explore),
	DIALOGS(R.id.nav_messages, R.drawable.ic_message_circle_2_outline_28, R.string.title_dialogs),
	NOTIFICATIONS(R.id.nav_menu, R.drawable.ic_notifications_outline_28, R.string.title_notifs),
	MORE(R.id.menu_more, R.drawable.ic_list_outline_28, R.string.title_more),
	FRIENDS(2131362245, 2131230816, 2131886441),
	GROUPS(2131362269, 2131230813, 2131886460),
	MUSIC(2131362512, 2131231099, 2131886596),
	VIDEO(2131363123, 2131231147, 2131887025),
	PHOTOS(2131362578, 2131231062, 2131886707),
	PODCASTS(R.id.nav_podcasts, 2131231111, 2131886715),
	LIKES(2131362197, 2131231081, 2131886509),
	FAVE(2131362195, 2131231070, 2131886419),
	VKAPPS(2131363151, 2131231123, 2131886579);

	public static int moreIndex;

	public static List<BottomNavTab> hiddenTabs = new ArrayList<>();
	public static List<BottomNavTab> visibleTabs = new ArrayList<>();

	static {
		// Set before the first updateTabs so MORE is never placed in hiddenTabs; hiddenTabs
		// already exists here because field initializers run before this block.
		MORE.hidden = true;
		updateTabs();
	}

	public static void updateTabs() {
		visibleTabs = AppSettings.getNavElements();
		// Reset to -1 so a tab that left the visible list keeps no badge position; for example,
		// visible NEWS, DIALOGS, MORE gives messages 1, notifications -1 and moreIndex 2.
		BottomNavHelper.BADGE_ID_NOTIFICATIONS = -1;
		BottomNavHelper.BADGE_ID_MESSAGES = -1;
		for (int i = 0; i < visibleTabs.size(); i++) {
			switch (visibleTabs.get(i)) {
				case DIALOGS:
					BottomNavHelper.BADGE_ID_MESSAGES = i;
					break;
				case NOTIFICATIONS:
					BottomNavHelper.BADGE_ID_NOTIFICATIONS = i;
					break;
				case MORE:
					moreIndex = i;
					break;
			}
		}
		hiddenTabs.clear();
		for (BottomNavTab tab : values()) {
			if (!visibleTabs.contains(tab) && !tab.hidden) hiddenTabs.add(tab);
		}
	}

	/**
	 * Tabs with this flag are left out of hiddenTabs the next time updateTabs runs.
	 */
	public boolean hidden;

	public final int menuId, iconRes;
	public final String title;

	BottomNavTab(int menuId, int iconRes, int title) {
		this.menuId = menuId;
		this.iconRes = iconRes;
		this.title = SVApp.getStringRes(title);
	}
}
