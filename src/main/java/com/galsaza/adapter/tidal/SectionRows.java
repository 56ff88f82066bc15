package com.galsaza.adapter.tidal;

import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the entries of feature sections out as one list of rows.
 */
final class SectionRows {
    private SectionRows() {
    }

    /** The entries of every section in order, each section cut to its mShowNum (-1 for all). */
    static List<TiDalMainBaseItem> flatten(List<TidalWhatsNewMainItem> sections) {
        List<TiDalMainBaseItem> rows = new ArrayList<>();
        for (TidalWhatsNewMainItem section : sections) {
            if (section == null || section.mFeatureList == null) {
                continue;
            }
            int count = section.mShowNum < 0 ? section.mFeatureList.size() : Math.min(section.mShowNum, section.mFeatureList.size());
            rows.addAll(section.mFeatureList.subList(0, count));
        }
        return rows;
    }
}
