/*
 * Plain holder pairing a group name with its music lists, both exposed as public fields.
 */
package com.zentalia.playlist2;

import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.List;

public class PlayListGroup
{
    public String                       groupName;
    public List<LPPlayMusicList>        musicLists;

}
