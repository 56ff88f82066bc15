/*
 * Callback contract that pairs an action to run with its display label.
 */
package com.zentalia.lpmstidalui.listener;

public interface ActionWithLabel {
    void execute();
    String getLabel();
}
