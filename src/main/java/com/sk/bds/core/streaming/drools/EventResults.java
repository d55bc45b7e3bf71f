/*
 * Collects event strings that rules add through a session global, in insertion order, until the
 * list is cleared.
 */
package com.sk.bds.core.streaming.drools;

import java.util.ArrayList;
import java.util.List;

public class EventResults {
    private List<String> eventsList = new ArrayList<>();

    public List<String> getEvents() {
        return eventsList;
    }

    public void deleteEvents() {
        eventsList.clear();
    }

    public void add(String log) {
        eventsList.add(log);
    }
}
