package com.solratra.weichat.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a screen in one container: every fragment is added once (so each keeps its state and
 * can be told things while hidden) and only the current one is shown.
 */
public class FragmentSwitcher {
    private final FragmentManager manager;
    private final int containerId;
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * -1 means no page has been shown yet, so the first valid switchTo always commits.
     */
    private int current = -1;

    public FragmentSwitcher(FragmentActivity activity, int containerId) {
        this.manager = activity.getSupportFragmentManager();
        this.containerId = containerId;
    }

    /** Adds the pages, all hidden; their order gives their index. */
    public void addFragments(Fragment... pages) {
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment page : pages) {
            fragments.add(page);
            // Pages are hidden as they are added, so nothing shows until switchTo picks one.
            transaction.add(containerId, page).hide(page);
        }
        // commitNow attaches the pages before this returns, so switchTo can follow at once.
        // Allowing state loss lets this run after state is saved, though a recreated activity may
        // then lack these pages.
        transaction.commitNowAllowingStateLoss();
    }

    /** Shows the page at that index and hides the others. */
    public void switchTo(int index) {
        // An index out of range is ignored. The current index makes no transaction.
        if (index < 0 || index >= fragments.size() || index == current) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        // Every page other than the chosen one is hidden, not just the previous one.
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                transaction.show(fragments.get(i));
            } else {
                transaction.hide(fragments.get(i));
            }
        }
        transaction.commitNowAllowingStateLoss();
        // Updated only after the commit.
        current = index;
    }
}
