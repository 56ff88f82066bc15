package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.bean.MessageStatistic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide set of statistics observers, one per key; adding under a key that is already taken
 * replaces the observer. notify hands a message to every observer in the order they were added.
 */
public class StatisticObservable {

    /**
     * Told about every message handed to notify while it is registered.
     */
    public interface Observer {
        void update(MessageStatistic messageStatistic);
    }

    private static final StatisticObservable instance = new StatisticObservable();

    private final Map<String, Observer> observers = new LinkedHashMap<>();

    public static StatisticObservable me() {
        return instance;
    }

    private StatisticObservable() {
    }

    public synchronized void add(String key, Observer observer) {
        observers.put(key, observer);
    }

    public synchronized void removeAll() {
        observers.clear();
    }

    /**
     * Works on a copy, so an observer may add or remove observers while it is told.
     */
    public void notify(MessageStatistic messageStatistic) {
        List<Observer> copy;
        synchronized (this) {
            copy = new ArrayList<>(observers.values());
        }
        for (Observer observer : copy) {
            observer.update(messageStatistic);
        }
    }
}
