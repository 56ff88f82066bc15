package com.galsaza.model.rhapsody;

import java.util.ArrayList;
import java.util.List;

/**
 * An artist's similar artists, in the four groups the artist page shows them in (the service's
 * answer split in order into groups of up to four).
 */
public class RhapsodyArtist2 {
    public List<RhapsodyArtist> firstGroup = new ArrayList<>();
    public List<RhapsodyArtist> secondGroup = new ArrayList<>();
    public List<RhapsodyArtist> thirdGroup = new ArrayList<>();
    public List<RhapsodyArtist> fourthGroup = new ArrayList<>();

    /** The similar artists split in order into the four groups. */
    public static RhapsodyArtist2 fromList(List<RhapsodyArtist> artists) {
        RhapsodyArtist2 groups = new RhapsodyArtist2();
        for (int i = 0; i < artists.size() && i < 16; i++) {
            List<RhapsodyArtist> group = i < 4 ? groups.firstGroup
                    : i < 8 ? groups.secondGroup
                    : i < 12 ? groups.thirdGroup
                    : groups.fourthGroup;
            group.add(artists.get(i));
        }
        return groups;
    }
}
