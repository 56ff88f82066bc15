/*
 * Builds XML playlist documents, as strings, that describe a play queue. Each document has a
 * PlayList root holding ListName, a ListInfo block of list-level fields, and, when there are
 * tracks, a Tracks block with one numbered TrackN element per item. Each static builder takes
 * either a SourceItemBase or a PlayListInfo model, plus tracks or a single track, and writes its
 * own set of ListInfo fields; some also read the logged-in user name from one of several account
 * singletons. Text values pass through XmlTextUtils.normalize and usually XmlEscaper.escape, and
 * per-track metadata comes from MetadataBuilder. Most SourceItemBase builders also write back to
 * the item they are given.
 */
package org.teleal.cling.support.playqueue.callback;

import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.rhapsody.NapsterSourceItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import com.galsaza.action.log.AppLogger;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.model.EQuality;
import org.teleal.cling.support.playqueue.callback.util.MetadataBuilder;
import org.teleal.cling.support.playqueue.callback.util.QualitySettings;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;

/**
 * Holds only static builders and the nested escaper, with no state of its own. Several builders
 * read the global quality setting or account singletons, so their output depends on what those
 * hold at call time.
 */
public class PlayListXmlBuilder
{
	/**
	 * Builds the standard playlist from an item and its tracks. A null or empty list gives
	 * TrackNumber 0 and no Tracks element. Quality is the ordinal of the global current quality
	 * setting, not the item's own Quality field.
	 */
	public static String toPlaylistXml(SourceItemBase srcBase, List<AlbumInfo> listInfos)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");
		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");
		buffer.append("<ListInfo>");
		buffer.append("<Radio>" + (srcBase.isRadio ? 1 : 0) + "</Radio>");
		// Counted once here so that TrackNumber matches the number of TrackN elements written
		// below; a null list counts as 0.
		int trackCount = listInfos == null ? 0 : listInfos.size();
		// Replaces a null SearchUrl on the caller's item with an empty string, so the change stays
		// on srcBase after this call and the SearchUrl element is never built from null.
		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");
		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");
		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");
		// ordinal() is the constant's position in its enum, so the first constant writes 0 and the
		// second writes 1; reordering that enum changes the numbers this element carries.
		buffer.append("<Quality>" + QualitySettings.currentQuality.ordinal() + "</Quality>");
		buffer.append("</ListInfo>");
		// Tracks is written only for a non-empty list, so an empty list produces a document that
		// ends right after ListInfo.
		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			for (int i = 0; i < listInfos.size(); i++)
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();
				// Track elements are numbered from 1: list index 0 becomes Track1 and index 4
				// becomes Track5. The closing tag uses the same i + 1, so the two must change
				// together.
				trackBuffer.append("<Track" + (i + 1) + ">");
				trackBuffer.append("<Source>" + XmlTextUtils.normalize(albumInfo.sourceType) + "</Source>");
				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

				// song_id is concatenated as is, with no normalize or escape step.
				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");
				String encodedTitle = "";
				String encodedArtist = "";
				try
				{
					// URLEncoder form-encodes the title, turning spaces into '+' and other
					// reserved characters into %XX sequences. A null title makes URLEncoder throw
					// NullPointerException, which this catch does not handle, so title and artist
					// must be non-null. The catch exists only because the UTF-8 overload declares
					// the checked exception, and it leaves the empty default.
					encodedTitle = URLEncoder.encode(albumInfo.title, "UTF-8");
				}
				catch (UnsupportedEncodingException ignored)
				{
				}
				try
				{
					encodedArtist = URLEncoder.encode(albumInfo.artist, "UTF-8");
				}
				catch (UnsupportedEncodingException ignored)
				{
				}
				// Builds the search key from the encoded title and artist. The format puts one
				// literal space between them, and replaceAll turns it into %20; spaces inside the
				// title are already '+'. Example: title "Hey Jude" and artist "Beatles" give
				// q=Hey+Jude%20Beatles. The whole string is then XML-escaped before it goes into
				// Key.
				trackBuffer.append("<Key>" + XmlEscaper.escape(String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&size=50&page=1", new Object[] { encodedTitle, encodedArtist }).replaceAll(" ", "%20")) + "</Key>");
				trackBuffer.append("<Metadata>");
				try
				{
					// Metadata is built for each track using the item's radio flag. Any exception
					// is printed and swallowed, leaving an empty Metadata element, so one failing
					// track does not stop the rest of the playlist.
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, srcBase.isRadio));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();

					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");
				trackBuffer.append("</Track" + (i + 1) + ">");
				// Each track is put together in its own buffer and appended whole once its
				// metadata step has finished.
				buffer.append(trackBuffer.toString());
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");
		return buffer.toString();
	}
	
	/**
	 * Has the same shape as toPlaylistXml, plus a custom-list group marker, the current play
	 * index, the item's LastPlayIndex, and its parent and picture values. curIndex is written into
	 * RealIndex as given and is not checked against the list size.
	 */
	public static String toPlaylistXmlWithIndex(SourceItemBase srcBase, List<AlbumInfo> listInfos, int curIndex)
	{
		StringBuffer buffer = new StringBuffer();
		// 添加xml标签
		buffer.append("<?xml version=\"1.0\" ?>");
		// 添加PlayList标签
		buffer.append("<PlayList>");
		// 添加ListName标签
		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");
		// 添加ListInfo标签
	    buffer.append("<ListInfo>");
	    // 添加Radio标签
	    buffer.append("<Radio>" + (srcBase.isRadio ? 1 : 0) + "</Radio>");
	    // Only custom lists get the fixed Group_name element. Other items leave the element out
	    // entirely rather than writing an empty value.
	    if (srcBase.bCustomList)
	    {
	    	buffer.append("<Group_name>WiimuCustomList</Group_name>");
	    }
	    int trackCount = listInfos == null ? 0 : listInfos.size();
	    srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
	    buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");
	    buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");
	    buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");
	    buffer.append("<Quality>" + QualitySettings.currentQuality.ordinal() + "</Quality>");
	    // 播放索引
	    buffer.append("<RealIndex>" + curIndex + "</RealIndex>");
	    // LastPlayIndex is taken from the item as is, separately from curIndex, so the two can
	    // differ.
	    buffer.append("<LastPlayIndex>" + srcBase.LastPlayIndex + "</LastPlayIndex>");
	    // SrcParent and PicUrl are null-guarded inline without writing back to srcBase, unlike
	    // SearchUrl above.
	    buffer.append("<SrcParent>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SrcParent == null ? "" : srcBase.SrcParent)) + "</SrcParent>");
	    buffer.append("<PicUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.PicUrl == null ? "" : srcBase.PicUrl)) + "</PicUrl>");
	    buffer.append("</ListInfo>");
	    // 添加Tracks标签
	    if (listInfos != null && listInfos.size() > 0)
	    {
	    	buffer.append("<Tracks>");
	    	for (int i = 0; i < listInfos.size(); i++)
	    	{
	    		AlbumInfo albumInfo = listInfos.get(i);
	    		StringBuffer trackBuffer = new StringBuffer();
	    		trackBuffer.append("<Track" + (i + 1) + ">");
	    		trackBuffer.append("<Source>" + XmlTextUtils.normalize(albumInfo.sourceType) + "</Source>");
	    		trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
	    		trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

	    		trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");
	    		String encodedTitle = "";
	    		String encodedArtist = "";
	    		try
	    		{
	    			encodedTitle = URLEncoder.encode(albumInfo.title, "UTF-8");
	    		}
	    		catch (UnsupportedEncodingException ignored)
	    		{
	    		}
	    		try
	    		{
	    			encodedArtist = URLEncoder.encode(albumInfo.artist, "UTF-8");
	    		}
	    		catch (UnsupportedEncodingException ignored)
	    		{
	    		}
	    		// The search key is built as in toPlaylistXml: encoded title, a space turned into
	    		// %20, encoded artist, then XML escaping of the whole key.
	    		trackBuffer.append("<Key>" + XmlEscaper.escape(String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&size=50&page=1", new Object[] { encodedTitle, encodedArtist }).replaceAll(" ", "%20")) + "</Key>");
	    		trackBuffer.append("<Metadata>");
	    		try
	    		{
	    			// A metadata failure is printed and leaves this track's Metadata element empty
	    			// while the loop continues.
	    			trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, srcBase.isRadio));
	    		}
	    		catch (Exception ex)
	    		{
	    			ex.printStackTrace();

	    			trackBuffer.append("");
	    		}
	    		trackBuffer.append("</Metadata>");
	    		trackBuffer.append("</Track" + (i + 1) + ">");
	    		buffer.append(trackBuffer.toString());
	    	}
	    	buffer.append("</Tracks>");
	    }
	    buffer.append("</PlayList>");
	    return buffer.toString();
	}

	/**
	 * Builds a header with no tracks. TrackNumber and Quality are fixed at 0 and no Tracks element
	 * is written, but the item's PressType, CurrentPage and TotalPages are included.
	 */
	public static String toEmptyPlaylistXml(SourceItemBase srcBase)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		// Like the other SourceItemBase builders, this writes an empty string back into a null
		// SearchUrl on the caller's item.
		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		// The radio flag becomes the string "1" or "0" and passes through normalize and escape,
		// instead of the plain integer concatenation used by the other builders.
		buffer.append("<Radio>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.isRadio ? "1" : "0")) + "</Radio>");
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<TrackNumber>0</TrackNumber>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		// PressType is normalized but not escaped before it is written.
		buffer.append("<Type>" + XmlTextUtils.normalize(srcBase.PressType) + "</Type>");

		buffer.append("<Quality>0</Quality>");

		// Appending the int to an empty StringBuilder gives its decimal text before normalize, so
		// CurrentPage 3 becomes "3".
		buffer.append("<CurrentPage>" + XmlTextUtils.normalize(new StringBuilder().append(srcBase.CurrentPage).append("").toString()) + "</CurrentPage>");

		buffer.append("<TotalPages>" + XmlTextUtils.normalize(new StringBuilder().append(srcBase.TotalPages).append("").toString()) + "</TotalPages>");

		buffer.append("</ListInfo>");

		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Builds a playlist from NodeInfo items rather than AlbumInfo. nodeList must be non-null,
	 * because size() is called on it directly; an empty list gives TrackNumber 0 and no Tracks
	 * element. Radio and Quality are fixed at 0, and each track's Source is one fixed label.
	 */
	public static String nodeListToPlaylistXml(SourceItemBase srcBase, List<NodeInfo> nodeList, int curIndex)
	{
		StringBuilder builder = new StringBuilder();

		builder.append("<?xml version=\"1.0\" ?>").append("<PlayList>");
		builder.append("<ListName>").append(XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name))).append("</ListName>");
		builder.append("<ListInfo>");
		
		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		builder.append("<Radio>").append("0").append("</Radio>");
		builder.append("<SourceName>").append(XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source))).append("</SourceName>");
		builder.append("<TrackNumber>").append(nodeList.size()).append("</TrackNumber>");
		// RealIndex carries curIndex as passed and is not checked against nodeList.size().
		builder.append("<RealIndex>").append(curIndex).append("</RealIndex>");
		builder.append("<SearchUrl>").append(XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl))).append("</SearchUrl>");
		builder.append("<Type>").append(XmlTextUtils.normalize(srcBase.PressType)).append("</Type>");
		builder.append("<Quality>").append("0").append("</Quality>");
		builder.append("<CurrentPage>").append(XmlTextUtils.normalize("" + srcBase.CurrentPage)).append("</CurrentPage>");
		builder.append("<TotalPages>").append(XmlTextUtils.normalize("" + srcBase.TotalPages)).append("</TotalPages>");
		builder.append("</ListInfo>");
		
		if (!nodeList.isEmpty())
		{
			builder.append("<Tracks>");
			int i = 0;
			// The loop ends only through the size check below, and that check also writes the
			// closing tag, so a non-empty list closes Tracks exactly once.
			while (true)
			{
				if (i >= nodeList.size())
				{
					builder.append("</Tracks>");
					break;
				}
				NodeInfo nodeInfo = nodeList.get(i);
				StringBuilder trackBuilder = new StringBuilder();
				trackBuilder.append("<Track").append(i + 1).append(">");
				
				// Expires goes in through StringBuilder.append with no normalize or escape; a null
				// value appears as the text "null".
				trackBuilder.append("<Expires>");
				trackBuilder.append(nodeInfo.getExpires());
				trackBuilder.append("</Expires>");
				
				trackBuilder.append("<PlayEventUrl>");
				// PlayEventUrl and RefreshUrl carry the node's playback event collector and
				// playable-self values, normalized and escaped the same way as URL.
				trackBuilder.append(XmlEscaper.escape(XmlTextUtils.normalize(nodeInfo.getPlaybackEventCollector())));
				trackBuilder.append("</PlayEventUrl>");
				
				trackBuilder.append("<RefreshUrl>");
				trackBuilder.append(XmlEscaper.escape(XmlTextUtils.normalize(nodeInfo.getPlayableself())));
				trackBuilder.append("</RefreshUrl>");
				
				trackBuilder.append("<URL>");
				trackBuilder.append(XmlEscaper.escape(XmlTextUtils.normalize(nodeInfo.getPlayUrl())));
				trackBuilder.append("</URL>");
				
				trackBuilder.append("<Source>");
				// The same fixed label is written for every node, so no per-node source value is
				// used.
				trackBuilder.append(XmlTextUtils.normalize("Prime"));
				trackBuilder.append("</Source>");
				
				String encodedTitle = "";
				String encodedArtist = "";
				try
				{
					encodedTitle = URLEncoder.encode(nodeInfo.getTitle(), "UTF-8");
				}
				catch (UnsupportedEncodingException ignored)
				{
				}
				try
				{
					encodedArtist = URLEncoder.encode(nodeInfo.getArtist(), "UTF-8");
				}
				catch (UnsupportedEncodingException ignored)
				{
				}
				// The key is built as in the AlbumInfo builders, but from the node's getters; a
				// null title or artist from them makes URLEncoder throw before this point.
				String searchKey = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&size=50&page=1", new Object[] { encodedTitle, encodedArtist }).replaceAll(" ", "%20");

				trackBuilder.append("<Key>");
				trackBuilder.append(XmlEscaper.escape(searchKey));
				trackBuilder.append("</Key>");
				
				trackBuilder.append("<Id>");
				// The track id is appended as returned, with no normalize or escape.
				trackBuilder.append(nodeInfo.getTrackId());
				trackBuilder.append("</Id>");
				
				trackBuilder.append("<Metadata>");
				try
				{
					// Node metadata comes from buildNodeMetadata rather than buildMetadata. A
					// failure leaves Metadata empty, as in the other builders.
					trackBuilder.append(MetadataBuilder.buildNodeMetadata(nodeInfo));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					trackBuilder.append("");
				}
				trackBuilder.append("</Metadata>");
				trackBuilder.append("</Track").append(i + 1).append(">");
				builder.append(trackBuilder.toString());
				// The index advances only after the track is appended. The check at the top of the
				// loop then either closes Tracks or builds the next track.
				i++;
			}
		}
		builder.append("</PlayList>");
		return builder.toString();
	}

	/**
	 * Builds a radio header: Radio is always 1 and TrackNumber 0, and neither a Quality element
	 * nor a Tracks element is written.
	 */
	public static String radioPlaylistXml(SourceItemBase srcBase)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		buffer.append("<Radio>1</Radio>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<TrackNumber>0</TrackNumber>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("</ListInfo>");

		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Builds a user playlist whose ListInfo also carries the logged-in user name and fixed paging
	 * values: LastPlayIndex 1, pages 0, UpdateTime 0. Each track is written as URL, Metadata, Id,
	 * an optional video flag, then Source.
	 */
	public static String userPlaylistXml(SourceItemBase srcBase, List<AlbumInfo> listInfos)
	{
		StringBuffer buffer = new StringBuffer();
		int trackCount;
		int i = 0;
		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		buffer.append("<Radio>" + (srcBase.isRadio ? 1 : 0) + "</Radio>");
		// A null list gives TrackNumber 0. The count is taken before any tracks are written, so it
		// matches the number of TrackN elements.
		if (listInfos == null)
			trackCount = 0;
		else
			trackCount = listInfos.size();
		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);

		// Overwrites Quality on the caller's item with the compressed-definition ordinal as
		// decimal text. The same text then goes into the Quality element and stays on srcBase
		// after the call returns.
		srcBase.Quality = ("" + EQuality.COMPRESS_DEFINITION.ordinal());

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		// The user name is read from the account singleton twice, and a null name is written as
		// empty. getUserInfo() must return a non-null object, or this line throws
		// NullPointerException.
		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(TidalAccountManager.getInstance().getUserInfo().username == null ? "" : TidalAccountManager.getInstance().getUserInfo().username)) + "</Login_username>");

		buffer.append("<Quality>" + srcBase.Quality + "</Quality>");

		buffer.append("<UpdateTime>0</UpdateTime>");

		buffer.append("<LastPlayIndex>1</LastPlayIndex>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		buffer.append("<CurrentPage>0</CurrentPage>");

		buffer.append("<TotalPages>0</TotalPages>");

		buffer.append("</ListInfo>");

		// Tracks appear only for a non-empty list; the while loop walks indexes 0 to size - 1 and
		// writes Track1 through TrackN.
		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			while (i < listInfos.size())
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();

				trackBuffer.append("<Track" + (i + 1) + ">");

				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, srcBase.isRadio));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");
				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");
				// isVideo is written only when the flag is set; tracks that are not video leave
				// the element out rather than writing 0.
				if (albumInfo.isVideo)
				{
					trackBuffer.append("<isVideo>1</isVideo>");
				}
				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

				trackBuffer.append("</Track" + (i + 1) + ">");

				buffer.append(trackBuffer.toString());
				i++;
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Same as userPlaylistXml but without the user name or video flag, and metadata comes from
	 * buildTrackMetadata instead of buildMetadata. It also overwrites srcBase.Quality with the
	 * compressed-definition ordinal.
	 */
	public static String playlistXmlWithQuality(SourceItemBase srcBase, List<AlbumInfo> listInfos)
	{
		StringBuffer buffer = new StringBuffer();
		int trackCount;
		int i = 0;
		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		buffer.append("<Radio>" + (srcBase.isRadio ? 1 : 0) + "</Radio>");
		if (listInfos == null)
			trackCount = 0;
		else
			trackCount = listInfos.size();
		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);

		// As in userPlaylistXml, this assignment persists on the caller's item and is the value
		// written to the Quality element below.
		srcBase.Quality = ("" + EQuality.COMPRESS_DEFINITION.ordinal());

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		buffer.append("<Quality>" + srcBase.Quality + "</Quality>");

		buffer.append("<UpdateTime>0</UpdateTime>");

		buffer.append("<LastPlayIndex>1</LastPlayIndex>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		buffer.append("<CurrentPage>0</CurrentPage>");

		buffer.append("<TotalPages>0</TotalPages>");

		buffer.append("</ListInfo>");

		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			while (i < listInfos.size())
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();

				trackBuffer.append("<Track" + (i + 1) + ">");

				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Metadata>");
				try
				{
					// A failure in buildTrackMetadata is printed and leaves this track's Metadata
					// element empty, so the other tracks are still written.
					trackBuffer.append(MetadataBuilder.buildTrackMetadata(albumInfo, srcBase.isRadio));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");
				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");

				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

				trackBuffer.append("</Track" + (i + 1) + ">");

				buffer.append(trackBuffer.toString());
				i++;
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Builds an empty logged-in listing with an empty Tracks element and fixed values: Quality 1,
	 * page 1 of 1, LastPlayIndex 0. srcBase must be an instance of the subclass it is cast to
	 * below, or the cast throws ClassCastException.
	 */
	public static String napsterPlaylistXml(SourceItemBase srcBase)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		String userName;
		// A null login name on the item becomes an empty string before it is normalized.
		if (((NapsterSourceItem)srcBase).loginUserName == null)
			userName = "";
		else
			userName = ((NapsterSourceItem)srcBase).loginUserName;

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(userName)) + "</Login_username>");

		buffer.append("<MarkSearch>0</MarkSearch>");

		buffer.append("<TrackNumber>0</TrackNumber>");

		buffer.append("<Quality>1</Quality>");

		buffer.append("<LastPlayIndex>0</LastPlayIndex>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		buffer.append("<CurrentPage>1</CurrentPage>");

		buffer.append("<TotalPages>1</TotalPages>");

		buffer.append("</ListInfo>");

		// An explicit empty Tracks element is written here, unlike the header-only builders that
		// leave Tracks out altogether.
		buffer.append("<Tracks></Tracks>");

		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Like userPlaylistXml, but it takes the user name and password from a different account
	 * singleton and uses the item's own CurrentPage and TotalPages. It overwrites srcBase.Quality
	 * as the other compressed-quality builders do.
	 */
	public static String loginPlaylistXml(SourceItemBase srcBase, List<AlbumInfo> listInfos)
	{
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		int trackCount;
		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		buffer.append("<Radio>" + (srcBase.isRadio ? 1 : 0) + "</Radio>");
		if (listInfos == null)
			trackCount = 0;
		else
			trackCount = listInfos.size();
		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);

		srcBase.Quality = ("" + EQuality.COMPRESS_DEFINITION.ordinal());

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		buffer.append("<Quality>" + srcBase.Quality + "</Quality>");

		// The user name and password are normalized and escaped with no null guard here. What a
		// null value produces depends on normalize.
		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(AccountManager.getInstance().getUserInfo().user_name)) + "</Login_username>");

		buffer.append("<Login_password>" + XmlEscaper.escape(XmlTextUtils.normalize(AccountManager.getInstance().getUserInfo().user_password)) + "</Login_password>");

		buffer.append("<UpdateTime>0</UpdateTime>");

		buffer.append("<LastPlayIndex>1</LastPlayIndex>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		// Paging comes from the item as plain int text, so CurrentPage 2 with TotalPages 5 writes
		// 2 and 5.
		buffer.append("<CurrentPage>" + srcBase.CurrentPage + "</CurrentPage>");

		buffer.append("<TotalPages>" + srcBase.TotalPages + "</TotalPages>");

		buffer.append("</ListInfo>");

		// A null or empty list stops the document after ListInfo; otherwise every entry becomes a
		// TrackN element in list order.
		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			while (i < listInfos.size())
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();

				trackBuffer.append("<Track" + (i + 1) + ">");

				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, srcBase.isRadio));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");
				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");

				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

				trackBuffer.append("</Track" + (i + 1) + ">");

				buffer.append(trackBuffer.toString());
				i++;
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Builds an empty user listing with Quality 1 and the item's own paging. The user name comes
	 * from the same singleton as loginPlaylistXml, with null mapped to empty.
	 */
	public static String emptyUserPlaylistXml(SourceItemBase srcBase)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		String userName;
		// getUserInfo() is called twice and its result must be non-null both times; only the name
		// inside it may be null.
		if (AccountManager.getInstance().getUserInfo().user_name == null)
			userName = "";
		else
			userName = AccountManager.getInstance().getUserInfo().user_name;

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(userName)) + "</Login_username>");

		buffer.append("<MarkSearch>0</MarkSearch>");

		buffer.append("<TrackNumber>0</TrackNumber>");

		buffer.append("<Quality>1</Quality>");

		buffer.append("<LastPlayIndex>0</LastPlayIndex>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		buffer.append("<CurrentPage>" + srcBase.CurrentPage + "</CurrentPage>");

		buffer.append("<TotalPages>" + srcBase.TotalPages + "</TotalPages>");

		buffer.append("</ListInfo>");

		buffer.append("<Tracks></Tracks>");

		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Builds an empty listing whose user name comes from the device-side local store. Quality is
	 * the item's own Quality string, so a null field is written as the text "null" through string
	 * concatenation.
	 */
	public static String emptyLoginPlaylistXml(SourceItemBase srcBase)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		String userName;
		if (QobuzLocalStore.getInstance().getUserInfoForDevice().username == null)
			userName = "";
		else
			userName = QobuzLocalStore.getInstance().getUserInfoForDevice().username;

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<TrackNumber>0</TrackNumber>");

		buffer.append("<MarkSearch>0</MarkSearch>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		// Unlike emptyUserPlaylistXml, which writes a fixed 1, this uses whatever Quality the item
		// holds.
		buffer.append("<Quality>" + srcBase.Quality + "</Quality>");

		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(userName)) + "</Login_username>");

		buffer.append("<LastPlayIndex>0</LastPlayIndex>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		buffer.append("<CurrentPage>1</CurrentPage>");

		buffer.append("<TotalPages>1</TotalPages>");

		buffer.append("</ListInfo>");

		buffer.append("<Tracks></Tracks>");

		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Builds a one-track playlist. TrackNumber is always 1, but when trackInfo is null no Tracks
	 * element is written. Quality is srcBase.Quality as text.
	 */
	public static String singleTrackPlaylistXml(SourceItemBase srcBase, AlbumInfo trackInfo)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		buffer.append("<Radio>" + (srcBase.isRadio ? 1 : 0) + "</Radio>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<TrackNumber>" + 1 + "</TrackNumber>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<Quality>" + srcBase.Quality + "</Quality>");

		buffer.append("</ListInfo>");

		if (trackInfo != null)
		{
			buffer.append("<Tracks>");

			StringBuffer trackBuffer = new StringBuffer();

			// The single track is always Track1. It has no Key element; its children are Source,
			// URL, Metadata and Id.
			trackBuffer.append("<Track" + 1 + ">");

			trackBuffer.append("<Source>" + XmlTextUtils.normalize(trackInfo.sourceType) + "</Source>");

			trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(trackInfo.playUri)) + "</URL>");
			trackBuffer.append("<Metadata>");
			try
			{
				trackBuffer.append(MetadataBuilder.buildMetadata(trackInfo, srcBase.isRadio));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				trackBuffer.append("");
			}
			trackBuffer.append("</Metadata>");
			trackBuffer.append("<Id>" + trackInfo.song_id + "</Id>");

			trackBuffer.append("</Track" + 1 + ">");

			buffer.append(trackBuffer.toString());

			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Builds a playlist whose tracks are written only when srcBase.hasMedia is true. The user name
	 * comes from a media account singleton, with null written as empty.
	 */
	public static String mediaPlaylistXml(SourceItemBase srcBase, List<AlbumInfo> listInfos)
	{
		StringBuffer buffer = new StringBuffer();
		int trackCount;
		int i = 0;
		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");
		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");
		buffer.append("<ListInfo>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		int isRadio = srcBase.isRadio ? 1 : 0;
		// getUserInfo() on this singleton must return a non-null object, or the name lookup throws
		// before any track work begins.
		String userName = IHeartRadioUserManager.getInstance().getUserInfo().name;
		buffer.append("<Radio>" + isRadio + "</Radio>");

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(userName == null ? "" : userName)) + "</Login_username>");

		// TrackNumber stays 0 unless the item has media and a list is present. For example,
		// hasMedia false with 10 tracks still writes 0, which matches the missing Tracks element
		// below.
		trackCount = 0;
		if ((srcBase.hasMedia) && (listInfos != null))
		{
			trackCount = listInfos.size();
		}

		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		buffer.append("<Quality>" + srcBase.Quality + "</Quality>");

		buffer.append("<UpdateTime>0</UpdateTime>");

		buffer.append("<LastPlayIndex>0</LastPlayIndex>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		buffer.append("<CurrentPage>0</CurrentPage>");

		buffer.append("<TotalPages>0</TotalPages>");

		buffer.append("</ListInfo>");
		// Returns early with only the header when the item has no media, so listInfos is ignored
		// in that case.
		if (!srcBase.hasMedia)
		{
			buffer.append("</PlayList>");
			return buffer.toString();
		}
		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			while (i < listInfos.size())
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();

				trackBuffer.append("<Track" + (i + 1) + ">");

				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, srcBase.isRadio));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");
				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");

				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

				trackBuffer.append("</Track" + (i + 1) + ">");

				buffer.append(trackBuffer.toString());
				i++;
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Identical to mediaPlaylistXml except that no user name is read or written.
	 */
	public static String plainMediaPlaylistXml(SourceItemBase srcBase, List<AlbumInfo> listInfos)
	{
		StringBuffer buffer = new StringBuffer();
		int trackCount;
		int i = 0;
		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		buffer.append("<Radio>" + (srcBase.isRadio ? 1 : 0) + "</Radio>");

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		trackCount = 0;
		// The same rule as in mediaPlaylistXml: the count is the list size only when hasMedia is
		// set.
		if ((srcBase.hasMedia) && (listInfos != null))
		{
			trackCount = listInfos.size();
		}

		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		buffer.append("<Quality>" + srcBase.Quality + "</Quality>");

		buffer.append("<UpdateTime>0</UpdateTime>");

		buffer.append("<LastPlayIndex>0</LastPlayIndex>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		buffer.append("<CurrentPage>0</CurrentPage>");

		buffer.append("<TotalPages>0</TotalPages>");

		buffer.append("</ListInfo>");
		// Without media the method returns here, before any track is examined.
		if (!srcBase.hasMedia)
		{
			buffer.append("</PlayList>");

			return buffer.toString();
		}
		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			while (i < listInfos.size())
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();

				trackBuffer.append("<Track" + (i + 1) + ">");

				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, srcBase.isRadio));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");
				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");

				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

				trackBuffer.append("</Track" + (i + 1) + ">");

				buffer.append(trackBuffer.toString());
				i++;
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * Single-track variant that takes Quality from the global quality ordinal and writes no Id for
	 * the track. TrackNumber is 1 whether or not trackInfo is null.
	 */
	public static String singleTrackPlainXml(SourceItemBase srcBase, AlbumInfo trackInfo)
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");

		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");

		buffer.append("<ListInfo>");

		buffer.append("<Radio>" + (srcBase.isRadio ? 1 : 0) + "</Radio>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<TrackNumber>" + 1 + "</TrackNumber>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<Quality>" + QualitySettings.currentQuality.ordinal() + "</Quality>");

		buffer.append("</ListInfo>");

		if (trackInfo != null)
		{
			buffer.append("<Tracks>");

			StringBuffer trackBuffer = new StringBuffer();

			trackBuffer.append("<Track" + 1 + ">");

			trackBuffer.append("<Source>" + XmlTextUtils.normalize(trackInfo.sourceType) + "</Source>");

			trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(trackInfo.playUri)) + "</URL>");

			trackBuffer.append("<Metadata>");
			try
			{
				trackBuffer.append(MetadataBuilder.buildMetadata(trackInfo, srcBase.isRadio));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				trackBuffer.append("");
			}
			trackBuffer.append("</Metadata>");

			trackBuffer.append("</Track" + 1 + ">");

			buffer.append(trackBuffer.toString());

			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");

		return buffer.toString();
	}

	/**
	 * A thin facade over XmlTextUtils so the builders call escaping through one name. The class is
	 * abstract and has only static members, so it is never instantiated with new.
	 */
	public static abstract class XmlEscaper
	{
		/**
		 * Delegates directly, so its handling of null and of markup characters is whatever
		 * XmlTextUtils.escape does.
		 */
		public static String escape(String text)
		{
			return XmlTextUtils.escape(text);
		}

		public static String unescape(String text)
		{
			return XmlTextUtils.unescape(text);
		}
	}

	/**
	 * Builds a playlist from a PlayListInfo model instead of a SourceItemBase, so no source item
	 * is modified. Paging and LastPlayIndex come from the model. Every track's Source is the
	 * list's sourceName rather than the track's own type, and metadata is built with the radio
	 * flag false.
	 */
	public static String modelPlaylistXml(org.teleal.cling.support.playqueue.callback.model.PlayListInfo model, List<AlbumInfo> listInfos)
	{
		String listName = model.listName;
		String sourceName = model.sourceName;
		String searchUrl = model.searchUrl;

		StringBuffer buffer = new StringBuffer();

		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");
		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(listName)) + "</ListName>");
		buffer.append("<ListInfo>");
		// A null list gives TrackNumber 0 and no Tracks element. There is no Radio element in this
		// variant.
		int trackCount = listInfos == null ? 0 : listInfos.size();
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(sourceName)) + "</SourceName>");
		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");
		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(searchUrl)) + "</SearchUrl>");

		buffer.append("<Quality>" + QualitySettings.currentQuality.ordinal() + "</Quality>");
		buffer.append("<LastPlayIndex>" + model.lastPlayIndex + "</LastPlayIndex>");
		buffer.append("<CurrentPage>" + model.currentPage + "</CurrentPage>");
		buffer.append("<TotalPages>" + model.totalPages + "</TotalPages>");
		buffer.append("</ListInfo>");
		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			// Logs the list length and, for each track, whether its metadata succeeded. The logged
			// index i is 0-based, so a failure at i = 2 belongs to Track3.
			AppLogger.debug("MTrack", "totlen:" + listInfos.size());
			for (int i = 0; i < listInfos.size(); i++)
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();
				trackBuffer.append("<Track" + (i + 1) + ">");
				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(sourceName)) + "</Source>");
				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, false));
					AppLogger.debug("MTrack", "success:tracklist:" + i);
				}
				catch (Exception ex)
				{
					AppLogger.debug("MTrack", "error:tracklist:" + i);
					ex.printStackTrace();
					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");
				trackBuffer.append("</Track" + (i + 1) + ">");

				buffer.append(trackBuffer.toString());
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");
		return buffer.toString();
	}

	/**
	 * Model-based builder for a logged-in list. The user name comes from the device-side local
	 * store, Quality from that store's streaming quality, and UpdateTime is fixed at 1. Each track
	 * carries Source, URL, Metadata and Id.
	 */
	public static String modelUserPlaylistXml(org.teleal.cling.support.playqueue.callback.model.PlayListInfo model, List<AlbumInfo> listInfos)
	{
		String listName = model.listName;
		String sourceName = model.sourceName;
		String searchUrl = model.searchUrl;
		// Read once before building; a null name is written as empty in Login_username.
		String loginUsername = QobuzLocalStore.getInstance().getUserInfoForDevice().username;
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");
		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(listName)) + "</ListName>");
		buffer.append("<ListInfo>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(searchUrl)) + "</SearchUrl>");

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(sourceName)) + "</SourceName>");

		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(loginUsername == null ? "" : loginUsername)) + "</Login_username>");

		buffer.append("<MarkSearch>0</MarkSearch>");

		int trackCount = listInfos == null ? 0 : listInfos.size();
		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		// Quality here ignores both the model and the global quality setting; it is whatever the
		// local store reports at call time.
		buffer.append("<Quality>" + QobuzLocalStore.getInstance().getStreamingQuality() + "</Quality>");

		buffer.append("<UpdateTime>1</UpdateTime>");

		buffer.append("<LastPlayIndex>" + model.lastPlayIndex + "</LastPlayIndex>");

		buffer.append("<CurrentPage>" + model.currentPage + "</CurrentPage>");

		buffer.append("<TotalPages>" + model.totalPages + "</TotalPages>");

		buffer.append("</ListInfo>");

		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			int i = 0;
			while (i < listInfos.size())
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();

				trackBuffer.append("<Track" + (i + 1) + ">");

				// The list-level sourceName is repeated for every track, so all tracks in this
				// document report the same source.
				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(sourceName)) + "</Source>");

				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, false));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");

				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");

				trackBuffer.append("</Track" + (i + 1) + ">");

				buffer.append(trackBuffer.toString());
				i++;
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");
		return buffer.toString();
	}

	/**
	 * Model-based builder for a custom list. It adds the fixed group name and a search key for
	 * each track, but writes no SearchUrl element and no Radio element.
	 */
	public static String modelCustomPlaylistXml(org.teleal.cling.support.playqueue.callback.model.PlayListInfo model, List<AlbumInfo> listInfos)
	{
		String listName = model.listName;
		String sourceName = model.sourceName;

		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(listName)) + "</ListName>");

		buffer.append("<ListInfo>");
		int trackCount = listInfos == null ? 0 : listInfos.size();
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(sourceName)) + "</SourceName>");

		buffer.append("<Group_name>" + XmlEscaper.escape(XmlTextUtils.normalize("WiimuCustomList")) + "</Group_name>");

		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		buffer.append("<Quality>" + QualitySettings.currentQuality.ordinal() + "</Quality>");

		buffer.append("<LastPlayIndex>" + model.lastPlayIndex + "</LastPlayIndex>");

		buffer.append("<CurrentPage>" + model.currentPage + "</CurrentPage>");

		buffer.append("<TotalPages>" + model.totalPages + "</TotalPages>");

		buffer.append("</ListInfo>");

		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			for (int i = 0; i < listInfos.size(); i++)
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();
				trackBuffer.append("<Track" + (i + 1) + ">");

				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");

				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");

				// The default key is built from the raw title and artist, with String.format
				// rendering null as "null". The try below replaces it with the encoded form; if
				// encoding fails, the raw version, with its spaces not replaced, is kept. The page
				// size here is 10 rather than 50.
				String searchKey = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&page=1&size=10", new Object[] { albumInfo.title, albumInfo.artist });
				try
				{
					// String.valueOf turns a null title or artist into "null" before encoding, so
					// null fields do not throw here, unlike the AlbumInfo builders above. Example:
					// a null title with artist "Ann Lee" gives q=null%20Ann+Lee.
					searchKey = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&page=1&size=10", new Object[] { URLEncoder.encode(String.valueOf(albumInfo.title), "UTF-8"), URLEncoder.encode(String.valueOf(albumInfo.artist), "UTF-8") }).replaceAll(" ", "%20");
				}
				catch (UnsupportedEncodingException ex)
				{
					ex.printStackTrace();
				}
				trackBuffer.append("<Key>" + XmlEscaper.escape(searchKey) + "</Key>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, false));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();

					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");
				trackBuffer.append("</Track" + (i + 1) + ">");
				buffer.append(trackBuffer.toString());
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");
		return buffer.toString();
	}

	/**
	 * Same as modelCustomPlaylistXml, but it also writes the model's SearchUrl, placed after
	 * LastPlayIndex.
	 */
	public static String modelCustomDetailPlaylistXml(org.teleal.cling.support.playqueue.callback.model.PlayListInfo model, List<AlbumInfo> listInfos)
	{
		String listName = model.listName;
		String sourceName = model.sourceName;

		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");

		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(listName)) + "</ListName>");

		buffer.append("<ListInfo>");
		int trackCount = listInfos == null ? 0 : listInfos.size();
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(sourceName)) + "</SourceName>");

		buffer.append("<Group_name>" + XmlEscaper.escape(XmlTextUtils.normalize("WiimuCustomList")) + "</Group_name>");

		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		buffer.append("<Quality>" + QualitySettings.currentQuality.ordinal() + "</Quality>");

		buffer.append("<LastPlayIndex>" + model.lastPlayIndex + "</LastPlayIndex>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(model.searchUrl)) + "</SearchUrl>");

		buffer.append("<CurrentPage>" + model.currentPage + "</CurrentPage>");

		buffer.append("<TotalPages>" + model.totalPages + "</TotalPages>");

		buffer.append("</ListInfo>");

		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			for (int i = 0; i < listInfos.size(); i++)
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();
				trackBuffer.append("<Track" + (i + 1) + ">");
				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");

				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.sourceType)) + "</Source>");

				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");
				// As in modelCustomPlaylistXml, the raw key is the fallback if encoding fails, and
				// the encoded key with the %20 separator replaces it otherwise.
				String searchKey = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&page=1&size=10", new Object[] { albumInfo.title, albumInfo.artist });
				try
				{
					searchKey = String.format("http://so.ard.iyyin.com/s/song_with_out?q=%s %s&page=1&size=10", new Object[] { URLEncoder.encode(String.valueOf(albumInfo.title), "UTF-8"), URLEncoder.encode(String.valueOf(albumInfo.artist), "UTF-8") }).replaceAll(" ", "%20");
				}
				catch (UnsupportedEncodingException ex)
				{
					ex.printStackTrace();
				}
				trackBuffer.append("<Key>" + XmlEscaper.escape(searchKey) + "</Key>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, false));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();

					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");

				trackBuffer.append("</Track" + (i + 1) + ">");
				buffer.append(trackBuffer.toString());
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");
		return buffer.toString();
	}

	/**
	 * Model-based logged-in builder that takes the user name and Quality from the model rather
	 * than from a singleton. UpdateTime is fixed at 1, and tracks carry Source, URL, Metadata and
	 * Id.
	 */
	public static String modelLoginPlaylistXml(org.teleal.cling.support.playqueue.callback.model.PlayListInfo model, List<AlbumInfo> listInfos)
	{
		String listName = model.listName;
		String sourceName = model.sourceName;
		String searchUrl = model.searchUrl;
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");
		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(listName)) + "</ListName>");
		buffer.append("<ListInfo>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(searchUrl)) + "</SearchUrl>");

		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(sourceName)) + "</SourceName>");

		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(model.loginUsername == null ? "" : model.loginUsername)) + "</Login_username>");

		buffer.append("<MarkSearch>0</MarkSearch>");

		int trackCount = listInfos == null ? 0 : listInfos.size();
		buffer.append("<TrackNumber>" + trackCount + "</TrackNumber>");

		// model.quality is concatenated as is, so a null value would appear as the text "null".
		buffer.append("<Quality>" + model.quality + "</Quality>");

		buffer.append("<UpdateTime>1</UpdateTime>");

		buffer.append("<LastPlayIndex>" + model.lastPlayIndex + "</LastPlayIndex>");

		buffer.append("<CurrentPage>" + model.currentPage + "</CurrentPage>");

		buffer.append("<TotalPages>" + model.totalPages + "</TotalPages>");

		buffer.append("</ListInfo>");

		if ((listInfos != null) && (listInfos.size() > 0))
		{
			buffer.append("<Tracks>");
			int i = 0;
			while (i < listInfos.size())
			{
				AlbumInfo albumInfo = listInfos.get(i);
				StringBuffer trackBuffer = new StringBuffer();

				trackBuffer.append("<Track" + (i + 1) + ">");

				trackBuffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(sourceName)) + "</Source>");

				trackBuffer.append("<URL>" + XmlEscaper.escape(XmlTextUtils.normalize(albumInfo.playUri)) + "</URL>");
				trackBuffer.append("<Metadata>");
				try
				{
					trackBuffer.append(MetadataBuilder.buildMetadata(albumInfo, false));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();

					trackBuffer.append("");
				}
				trackBuffer.append("</Metadata>");

				trackBuffer.append("<Id>" + albumInfo.song_id + "</Id>");

				// the encoded values are not used
				try
				{
					// Title and artist must still be non-null here, because URLEncoder throws
					// NullPointerException on null input and that is not caught.
					URLEncoder.encode(albumInfo.title, "UTF-8");
				}
				catch (UnsupportedEncodingException ignored)
				{
				}
				try
				{
					URLEncoder.encode(albumInfo.artist, "UTF-8");
				}
				catch (UnsupportedEncodingException ignored)
				{
				}

				trackBuffer.append("</Track" + (i + 1) + ">");

				buffer.append(trackBuffer.toString());
				i++;
			}
			buffer.append("</Tracks>");
		}
		buffer.append("</PlayList>");
		return buffer.toString();
	}

	/**
	 * Builds a header-only playlist with the list name, the source and a press type. pressType is
	 * appended raw, so any markup characters in it must already be escaped by the caller.
	 */
	public static String typedPlaylistXml(SourceItemBase srcBase, String pressType, int index)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");
		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");
		buffer.append("<ListInfo>");
		buffer.append("<SourceName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</SourceName>");

		buffer.append("<PressType>" + pressType + "</PressType>");

		buffer.append("</ListInfo>");
		buffer.append("</PlayList>");
		return buffer.toString();
	}

	/**
	 * Header-only logged-in variant with indexes and track count fixed at 0. The source goes in a
	 * Source element instead of SourceName, pressType is again written raw, and a null SearchUrl
	 * on srcBase is replaced with an empty string.
	 */
	public static String typedLoginPlaylistXml(SourceItemBase srcBase, String pressType, int index)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<PlayList>");
		buffer.append("<ListName>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Name)) + "</ListName>");
		buffer.append("<ListInfo>");

		srcBase.SearchUrl = (srcBase.SearchUrl == null ? "" : srcBase.SearchUrl);

		// The name comes from the same media account singleton as mediaPlaylistXml, and
		// getUserInfo() must return a non-null object.
		String userName = IHeartRadioUserManager.getInstance().getUserInfo().name;
		buffer.append("<Source>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.Source)) + "</Source>");

		buffer.append("<PressType>" + pressType + "</PressType>");

		buffer.append("<SearchUrl>" + XmlEscaper.escape(XmlTextUtils.normalize(srcBase.SearchUrl)) + "</SearchUrl>");

		buffer.append("<Login_username>" + XmlEscaper.escape(XmlTextUtils.normalize(userName == null ? "" : userName)) + "</Login_username>");

		// The item's Quality string is written as is, so a null field becomes the text "null".
		buffer.append("<Quality>" + srcBase.Quality + "</Quality>");

		buffer.append("<UpdateTime>0</UpdateTime>");

		buffer.append("<LastPlayIndex>0</LastPlayIndex>");

		buffer.append("<RealIndex>0</RealIndex>");

		buffer.append("<TrackNumber>0</TrackNumber>");

		buffer.append("<SwitchPageMode>0</SwitchPageMode>");

		buffer.append("</ListInfo>");

		buffer.append("</PlayList>");
		return buffer.toString();
	}
}
