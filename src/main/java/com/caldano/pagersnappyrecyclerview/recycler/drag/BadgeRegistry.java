package com.caldano.pagersnappyrecyclerview.recycler.drag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Notification counts per package name, shown as badges on the app icons.
 */
public class BadgeRegistry {

    public static final BadgeRegistry instance = new BadgeRegistry();

    private final Map<String, Integer> badges = new HashMap<>();

    public Map<String, Integer> getBadges() {
        return badges;
    }

    public void setBadges(Map<String, Integer> counts) {
        badges.putAll(counts);
        badges.values().removeAll(Collections.singleton(0));
    }
}
