package com.galsaza.model.playmode;

import com.galsaza.model.capability.CapabilityChecker;

/**
 * What the slide menu shows about playback: the current speaker's play mode, whether any speaker
 * plays, and the pager tab last selected.
 */
public class PlayModeState {
    private int currentMode = CapabilityChecker.MODE_WIFI;
    private boolean allPlaying = false;
    private int selectedTab = 0;

    public void setPlayMode(int mode) {
        this.currentMode = mode;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    /**
     * The mode of network play, which no input row stands for.
     */
    public int getDefaultMode() {
        return CapabilityChecker.MODE_WIFI;
    }

    /**
     * Set from the periodic scan: true when at least one speaker plays.
     */
    public void setPlaying(boolean playing) {
        this.allPlaying = playing;
    }

    public boolean isAllPlaying() {
        return allPlaying;
    }

    public void setAllPlaying(boolean allPlaying) {
        this.allPlaying = allPlaying;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public int getSelectedTab() {
        return selectedTab;
    }
}
