/*
 * Helpers for the AHBottomNavigation bar: they set title visibility from a preference, fill the
 * bar from a menu resource and fetch unread counters. Counts are kept in counterMap keyed by tab
 * position. dialogsIndex and notificationsIndex point at the third and fourth tabs, so the menu's
 * item order must put those tabs there.
 */
package ru.quavorio.sovalite.utils.generic;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.MenuRes;
import androidx.appcompat.view.menu.MenuBuilder;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import java.util.ArrayList;
import java.util.List;

import ru.quavorio.sovalite.SVApp;
import ru.quavorio.sovalite.core.Prefs;
import ru.quavorio.sovalite.core.api.ApiCallback;
import ru.quavorio.sovalite.core.api.account.AccountGetCounters;
import ru.quavorio.sovalite.im.LongPoll;

public class BottomNavigationUtils {

    public static int dialogsIndex = 2, notificationsIndex = 3;
    public static SparseIntArray counterMap = new SparseIntArray();

    public static void bindShiftMode(AHBottomNavigation bottomNavigationView) {
        // With the shift preference on, only the selected tab shows its title; otherwise every
        // title is hidden.
        bottomNavigationView.setTitleState(Prefs.isBottomShiftEnabled() ? AHBottomNavigation.TitleState.SHOW_WHEN_ACTIVE :
                AHBottomNavigation.TitleState.ALWAYS_HIDE);
    }

    /**
     * MenuBuilder is a restricted AppCompat class, hence the lint suppression; here it only reads
     * titles and icons out of the menu XML. Existing items are removed first, so the bar ends up
     * with exactly the menu's items in menu order. Each title must be a String for the cast.
     */
    @SuppressLint("RestrictedApi")
    public static void inflateMenu(AHBottomNavigation bottomNavigationView, @MenuRes int menuId) {
        MenuBuilder menuBuilder = new MenuBuilder(bottomNavigationView.getContext());
        MenuInflater menuInflater = new MenuInflater(bottomNavigationView.getContext());
        menuInflater.inflate(menuId, menuBuilder);

        bottomNavigationView.removeAllItems();
        List<AHBottomNavigationItem> list = new ArrayList<>();
        for (int i = 0; i < menuBuilder.size(); i++) {
            MenuItem menuItem = menuBuilder.getItem(i);
            list.add(new AHBottomNavigationItem((String) menuItem.getTitle(), menuItem.getIcon()));
        }
        bottomNavigationView.addItems(list);
    }

    /**
     * Asynchronous: stores the server counts in counterMap, pushes them to every registered
     * long-poll listener, then closes the listener reference. On failure the error is only printed
     * and counterMap keeps its old values.
     */
    public static void updateCounterBackground() {
        new AccountGetCounters().exec(new ApiCallback<AccountGetCounters.Result>() {
            @Override
            public void onSuccess(AccountGetCounters.Result result) {
                counterMap.put(dialogsIndex, result.dialogsCounter);
                counterMap.put(notificationsIndex, result.notificationsCounter);
                SVApp.LPReference lp = SVApp.getLPListeners();
                for (LongPoll.LongPollListener listener : lp.listeners) {
                    listener.onDialogsCounterChanged(result.dialogsCounter, 0);
                    listener.onNotificationsCounterChanged(result.notificationsCounter);
                }
                lp.close();
            }

            @Override
            public void onFailed(Exception e) {
                e.printStackTrace();
            }
        });
    }
}
