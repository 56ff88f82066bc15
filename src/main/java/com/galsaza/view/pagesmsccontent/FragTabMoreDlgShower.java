/*
 * Builds and shows a bottom popup of per-track options, then runs the action the user picks.
 * onCreate creates the helper and the dialog and fills songOptionItems from a skin string array
 * chosen by getSourceType. showTrackList hands the dialog the track list and the selected index.
 * showOptionsDialog then attaches the items and a click listener chosen by the same source type.
 * The actions read the chosen entry back from optionsDialog.albumInfos at
 * optionsDialog.selectedPosition, so showTrackList must run before any of them. Subclasses supply
 * isReady, may override getSourceType, and fill in the empty hooks that the listeners call.
 */
package com.galsaza.view.pagesmsccontent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AlbumInfoDao;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.AppUtils2;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabMyLocalFolder;
import com.galsaza.view.pagesmsccontent.tidal.TabTidalMgtActivity;
import com.galsaza.view.pagesmsccontent.tidal.mymusic.FragTabMyMusicTracksDetail;
import com.galsaza.view.pagesmsccontent.tidal.mymusic.FragTidalArtistDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Every public entry point starts by returning early when isReady() is false, so fields set in
 * onCreate may still be null if isReady was false at creation time.
 */
public abstract class FragTabMoreDlgShower extends RUDY_BaseFragment {
	protected AlbumInfoDao actionHelper;
	/**
	 * Holds resource keys, not display text; each key is resolved to a title through
	 * SkinStrings.getString when the items are built.
	 */
	public String[] optionTitles;
	public boolean showOptions = false;
	/**
	 * Stays null until onCreate runs with isReady() true; the action and visibility methods
	 * dereference it without a null check.
	 */
	protected OptionsDialog optionsDialog = null;

	/**
	 * A position in this list equals the index of its title in the loaded string array, and the
	 * setters below address entries by that position, not by option_Type.
	 */
	public List<SongOptionItem> songOptionItems = new ArrayList<SongOptionItem>();
	/**
	 * Read when entries 6 and 7 are built and in setOptionSixVisible/setOptionSevenVisible, so it
	 * must be set before loadSongOptions runs to affect the initial visibility.
	 */
	public boolean isOnlineSource = false;

	public void setOnlineSource(boolean onlineSource) {
		this.isOnlineSource = onlineSource;
	}

	/**
	 * Folder key passed to the folder helper by addToFavorites; null makes it fall back to the
	 * fixed default folder key.
	 */
	private String favoriteSource = null;

	public void setFavoriteSource(String source) {
		this.favoriteSource = source;
	}

	/**
	 * Creates the helper and the dialog only when isReady() is true; loadSongOptions fills the
	 * items before any dialog exists, because it only touches songOptionItems.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isReady())
			return;
		actionHelper = new AlbumInfoDao();
		loadSongOptions();

		optionsDialog = new OptionsDialog(getActivity());
	}

	/**
	 * Chooses the option set from getSourceType: 1, 2 and 4 each load their own array, and every
	 * other value builds the default set below.
	 */
	public void loadSongOptions() {
		if (!isReady())
			return;
		if (getSourceType() == 1) {
			loadNapsterOptions();
			return;
		} else if (getSourceType() == 2) {
			loadDeezerOptions();
			return;
		} else if (getSourceType() == 4) {
			loadIHeartRadioOptions();
			return;
		}
		// When the skin has no such array, the method returns early and any earlier items stay in
		// the list unchanged.
		optionTitles = SkinStrings.getStringArray("song_options");
		if (optionTitles == null) {
			return;
		}
		// Clearing first lets this method be called again without appending a second copy of each
		// option.
		if (songOptionItems != null) {
			songOptionItems.clear();
		}
		// For an array of 8 keys, k runs from 0 to 7, and entries 1 and 2 fall to the default
		// branch (hidden, disabled, type -1), so they keep their list positions without being
		// shown. Entries 8 and 9 exist only if the array has at least 10 keys.
		for (int k = 0; k < optionTitles.length; k++) {
			SongOptionItem opItem = new SongOptionItem();
			opItem.strTitle = SkinStrings.getString(optionTitles[k]);
			switch (k) {
			case 0:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 0;
				opItem.icon_ID = R.drawable.icon_option0;
				break;
			case 3:
				opItem.bVisible = true;
				opItem.bEnable = true;
				opItem.option_Type = 3;
				opItem.icon_ID = R.drawable.icon_option1;
				break;
			case 4:
				opItem.bVisible = true;
				opItem.bEnable = true;
				opItem.option_Type = 4;
				opItem.icon_ID = R.drawable.icon_option2;
				break;
			case 5:
				opItem.bVisible = true;
				opItem.bEnable = true;
				opItem.option_Type = 5;
				opItem.icon_ID = R.drawable.icon_option3;
				break;
			case 6:
				opItem.bVisible = true;
				opItem.bEnable = true;
				// With AppConfig.hideDetailOptions on and a non-online source, the artist-detail
				// entry starts hidden; case 7 applies the same rule to the album-detail entry.
				if (AppConfig.hideDetailOptions && !isOnlineSource) {
					opItem.bVisible = false;
				}
				opItem.option_Type = 6;
				opItem.icon_ID = R.drawable.icon_option4;
				break;
			case 7:
				opItem.bVisible = true;
				opItem.bEnable = true;
				if (AppConfig.hideDetailOptions && !isOnlineSource) {
					opItem.bVisible = false;
				}
				opItem.option_Type = 7;
				opItem.icon_ID = R.drawable.icon_option5;
				break;
			case 8:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 8;
				opItem.icon_ID = R.drawable.icon_option7_an;
				break;
			case 9:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 9;
				opItem.icon_ID = R.drawable.icon_option6_an;
				break;
			default:
				opItem.bVisible = false;
				opItem.bEnable = false;
				opItem.option_Type = -1;
				opItem.icon_ID = 0;
				break;
			}
			songOptionItems.add(opItem);
		}
	}

	/**
	 * Each entry in this set starts invisible, with option_Type equal to its index from 0 to 14; a
	 * subclass has to show the ones it wants through setOptionVisible or setOptionsVisible.
	 */
	private void loadNapsterOptions() {
		optionTitles = SkinStrings.getStringArray("napster_song_options_array");
		if (optionTitles == null) {
			return;
		}
		if (songOptionItems != null) {
			songOptionItems.clear();
		}
		for (int k = 0; k < optionTitles.length; k++) {
			SongOptionItem opItem = new SongOptionItem();
			opItem.strTitle = SkinStrings.getString(optionTitles[k]);
			switch (k) {
			case 0:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 0;
				opItem.icon_ID = R.drawable.icon_option_save_playlist;
				break;
			case 1:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 1;
				opItem.icon_ID = R.drawable.icon_option0;
				break;
			case 2:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 2;
				opItem.icon_ID = R.drawable.icon_option2;
				break;
			case 3:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 3;
				opItem.icon_ID = R.drawable.icon_option0;
				break;
			case 4:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 4;
				opItem.icon_ID = R.drawable.icon_option_12;
				break;
			case 5:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 5;
				opItem.icon_ID = R.drawable.icon_option_12;
				break;
			case 6:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 6;
				opItem.icon_ID = R.drawable.icon_option3;
				break;
			case 7:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 7;
				opItem.icon_ID = R.drawable.icon_option1;
				break;
			case 8:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 8;
				opItem.icon_ID = R.drawable.icon_option0;
				break;
			case 9:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 9;
				opItem.icon_ID = R.drawable.icon_option5_an;
				break;
			case 10:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 10;
				opItem.icon_ID = R.drawable.icon_option_play_track_radio;
				break;
			case 11:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 11;
				opItem.icon_ID = R.drawable.icon_option_play_track_radio;
				break;
			case 12:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 12;
				opItem.icon_ID = R.drawable.icon_option_play_track_radio;
				break;
			case 13:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 13;
				opItem.icon_ID = R.drawable.icon_option8;
				break;
			case 14:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 14;
				opItem.icon_ID = R.drawable.icon_option0;
				break;
			default:
				opItem.bVisible = false;
				opItem.bEnable = false;
				opItem.option_Type = -1;
				opItem.icon_ID = 0;
				break;
			}
			songOptionItems.add(opItem);
		}
	}

	/**
	 * Same pattern as loadNapsterOptions: every entry starts invisible, with types 0 to 8 and type
	 * -1 for any extra keys.
	 */
	private void loadDeezerOptions() {
		optionTitles = SkinStrings.getStringArray("deezer_song_options_array");
		if (optionTitles == null) {
			return;
		}
		if (songOptionItems != null) {
			songOptionItems.clear();
		}
		for (int k = 0; k < optionTitles.length; k++) {
			SongOptionItem opItem = new SongOptionItem();
			opItem.strTitle = SkinStrings.getString(optionTitles[k]);
			switch (k) {
			case 0:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 0;
				opItem.icon_ID = R.drawable.icon_option1;
				break;
			case 1:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 1;
				opItem.icon_ID = R.drawable.icon_option0;
				break;
			case 2:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 2;
				opItem.icon_ID = R.drawable.icon_option2;
				break;
			case 3:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 3;
				opItem.icon_ID = R.drawable.icon_option0;
				break;
			case 4:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 4;
				opItem.icon_ID = R.drawable.icon_option0;
				break;
			case 5:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 5;
				opItem.icon_ID = R.drawable.icon_option3;
				break;
			case 6:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 6;
				opItem.icon_ID = R.drawable.icon_option4;
				break;
			case 7:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 7;
				opItem.icon_ID = R.drawable.icon_option5_an;
				break;
			case 8:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 8;
				opItem.icon_ID = R.drawable.icon_option6_an;
				break;
			default:
				opItem.bVisible = false;
				opItem.bEnable = false;
				opItem.option_Type = -1;
				opItem.icon_ID = 0;
				break;
			}
			songOptionItems.add(opItem);
		}
	}

	/**
	 * Only indices 0 to 2 get a real type here; any further keys become hidden, disabled entries
	 * of type -1.
	 */
	private void loadIHeartRadioOptions() {
		optionTitles = SkinStrings.getStringArray("iheartradio_song_options_array");
		if (optionTitles == null) {
			return;
		}
		if (songOptionItems != null) {
			songOptionItems.clear();
		}
		for (int k = 0; k < optionTitles.length; k++) {
			SongOptionItem opItem = new SongOptionItem();
			opItem.strTitle = SkinStrings.getString(optionTitles[k]);
			switch (k) {
			case 0:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 0;
				opItem.icon_ID = R.drawable.icon_option7_an;
				break;
			case 1:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 1;
				opItem.icon_ID = R.drawable.icon_option1;
				break;
			case 2:
				opItem.bVisible = false;
				opItem.bEnable = true;
				opItem.option_Type = 2;
				opItem.icon_ID = R.drawable.icon_option6_an;
				break;
			default:
				opItem.bVisible = false;
				opItem.bEnable = false;
				opItem.option_Type = -1;
				opItem.icon_ID = 0;
				break;
			}
			songOptionItems.add(opItem);
		}
	}

	/**
	 * Stores the list and the selected index in the dialog; the action methods read the chosen
	 * track from exactly these two values.
	 */
	protected void showTrackList(List<AlbumInfo> list, int selectPosition) {
		if (!isReady())
			return;

		optionsDialog.setAlbumInfos(list, selectPosition);
	}

	/**
	 * Play-next availability is refreshed only for source type 0, because only the default set
	 * puts play next at index 5. New dismiss and click listeners are attached on every show.
	 */
	protected void showOptionsDialog(View target) {
		if (!isReady())
			return;
		if (getSourceType() == 0) {
			refreshPlayNextEnabled();
		}

		// The items must be handed to the dialog before it is shown so it displays the current
		// visibility and enabled flags.
		optionsDialog.setOptionItems(songOptionItems);
		optionsDialog.showAtLocation(target, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		optionsDialog.setOnDialogDismissListener(new OptionsDialog.OnDialogDismissListener() {

			@Override
			public void onDialogDismiss() {
				onMenuDismissed();
			}
		});
		if (getSourceType() == 1) {
			optionsDialog.setOnDialogOptionClickListener(new NapsterOptionClickListener());
		} else if (getSourceType() == 2) {
			optionsDialog.setOnDialogOptionClickListener(new DeezerOptionClickListener());
		} else if (getSourceType() == 4) {
			optionsDialog.setOnDialogOptionClickListener(new IHeartRadioOptionClickListener());
		} else
			optionsDialog.setOnDialogOptionClickListener(new OptionsDialog.OnDialogOptionClickListener() {

				@Override
				public void onOptionClick(int position, List<SongOptionItem> songOptionItems) {
					switch (songOptionItems.get(position).option_Type) {
					case 0:
						addToFavorites();
						break;
					case 3:
						addToMyMusic();
						break;
					case 4:
						addToPlaylist();
						break;
					case 5:
						playNext();
						break;
					case 6:
						openArtistDetail();
						break;
					case 7:
						openAlbumDetail();
						break;
					case 8:
						onOptionEightSelected();
						break;
					// Case 9 falls through into default, which only breaks, so nothing else runs.
					case 9:
						onOptionNineSelected();
					default:
						break;
					}
				}
			});
	}

	/**
	 * Forwards types 0 to 7 to onOptionSelected with the same number, and type 8 to
	 * onOptionNineSelected; any other type is ignored.
	 */
	class DeezerOptionClickListener implements OptionsDialog.OnDialogOptionClickListener {
		@Override
		public void onOptionClick(int position, List<SongOptionItem> songOptionItems) {
			switch (songOptionItems.get(position).option_Type) {
			case 0:
				onOptionSelected(0);
				break;
			case 1:
				onOptionSelected(1);
				break;
			case 2:
				onOptionSelected(2);
				break;
			case 3:
				onOptionSelected(3);
				break;
			case 4:
				onOptionSelected(4);
				break;
			case 5:
				onOptionSelected(5);
				break;
			case 6: {
				onOptionSelected(6);
			}
				break;
			case 7:
				onOptionSelected(7);
				break;
			case 8:
				onOptionNineSelected();
			default:
				break;
			}
		}
	}

	/**
	 * Forwards types 0 to 2 to onOptionSelected with the same number and ignores any other type.
	 */
	class IHeartRadioOptionClickListener implements OptionsDialog.OnDialogOptionClickListener {

		@Override
		public void onOptionClick(int position, List<SongOptionItem> songOptionItems) {
			switch (songOptionItems.get(position).option_Type) {
			case 0:
				onOptionSelected(0);
				break;
			case 1:
				onOptionSelected(1);
				break;
			case 2:
				onOptionSelected(2);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Maps option_Type 0 to 14 one-to-one onto the onNapsterOptionN hooks; type -1 and anything
	 * else is ignored.
	 */
	class NapsterOptionClickListener implements OptionsDialog.OnDialogOptionClickListener {

		@Override
		public void onOptionClick(int position, List<SongOptionItem> songOptionItems) {
			switch (songOptionItems.get(position).option_Type) {
			case 0:
				onNapsterOption0();
				break;
			case 1:
				onNapsterOption1();
				break;
			case 2:
				onNapsterOption2();
				break;
			case 3:
				onNapsterOption3();
				break;
			case 4:
				onNapsterOption4();
				break;
			case 5:
				onNapsterOption5();
				break;
			case 6:
				onNapsterOption6();
				break;
			case 7:
				onNapsterOption7();
				break;
			case 8:
				onNapsterOption8();
				break;
			case 9:
				onNapsterOption9();
				break;
			case 10:
				onNapsterOption10();
				break;
			case 11:
				onNapsterOption11();
				break;
			case 12:
				onNapsterOption12();
				break;
			case 13:
				onNapsterOption13();
				break;
			case 14:
				onNapsterOption14();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Empty hook, called with the option_Type by the Deezer and iHeartRadio listeners.
	 */
	protected void onOptionSelected(int option_TYPE) {
	}

	/**
	 * Entries whose sourceType equals "Tidal" go to the addTidalTrackToFavorites hook. Every other
	 * entry is passed to actionHelper.deleteFromFolder with favoriteSource, or with the fixed
	 * default key when that is null. The dialog is dismissed in every case.
	 */
	public void addToFavorites() {
		if (!isReady())
			return;

		// selectedPosition must be a valid index into albumInfos, or get throws, and sourceType
		// must be non-null because equals is called on it.
		AlbumInfo albumInfo = optionsDialog.albumInfos
				.get(optionsDialog.selectedPosition);
		if (albumInfo.sourceType.equals("Tidal")) {
			addTidalTrackToFavorites();
		} else {
			if (favoriteSource == null) {
				actionHelper
						.deleteFromFolder(
								albumInfo,
								"@Favorite5_@_2_@_0Default");

			} else {
				actionHelper
						.deleteFromFolder(
								albumInfo,
								favoriteSource);
			}

		}

		optionsDialog.dismiss();
	}

	/**
	 * Entries whose sourceType is "Tidal" go to the onTidalFavoriteAdded hook. Any other entry is
	 * inserted into the default folder only when isFavorite reports it absent; otherwise only the
	 * failure toast is shown, so repeated clicks never add it twice.
	 */
	public void addToMyMusic() {
		if (!isReady())
			return;

		AlbumInfo albumInfo = optionsDialog.albumInfos
				.get(optionsDialog.selectedPosition);
		if (albumInfo.sourceType.equals("Tidal")) {
			onTidalFavoriteAdded();
		} else {
			if (!actionHelper.isFavorite(albumInfo)) {
				actionHelper
						.insertIntoFolder(
								albumInfo,
								"@Favorite5_@_2_@_0Default");
				WAApplication.instance.showToast(
						getActivity(),
						true,
						SkinStrings.getString("content_Added_successfully"));
			} else {
				WAApplication.instance.showToast(
						getActivity(),
						true,
						SkinStrings.getString("content_Added_failed"));
			}
		}

		optionsDialog.dismiss();
	}

	/**
	 * Entries whose sourceType is "Tidal" open TabTidalMgtActivity with the track under the
	 * "ADD_TO_PLAYLIST" extra. Any other entry pushes a folder picker in pick and playlist mode
	 * onto the back stack and hides this fragment, so pressing back returns here.
	 */
	public void addToPlaylist() {
		if (!isReady())
			return;

		AlbumInfo albumInfo = optionsDialog.albumInfos
				.get(optionsDialog.selectedPosition);
		if (albumInfo.sourceType.equals("Tidal")) {
			Intent intent = new Intent(getActivity(),
					TabTidalMgtActivity.class);
			intent.putExtra("ADD_TO_PLAYLIST", albumInfo);
			startActivity(intent);
		} else {
			FragmentTransaction frgTransaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			FragTabMyLocalFolder fragPlaylist = new FragTabMyLocalFolder();
			fragPlaylist.setPickMode(true);
			fragPlaylist.setAlbum(albumInfo);
			fragPlaylist.setPlaylistMode(true);
			frgTransaction.add(R.id.vfrag, fragPlaylist);
			frgTransaction.addToBackStack(null);
			frgTransaction.commit();
			FragmentSwitcher.hideFragment(getActivity(), this);
		}

		optionsDialog.dismiss();
	}

	/**
	 * Created with the Looper of the thread that constructs the fragment; the failure callbacks in
	 * playNext post their UI updates through it.
	 */
	Handler mainHandler = new Handler();

	/**
	 * Moves the selected track to the next-to-play slot of the device queue. It skips the track
	 * that is already playing and shows the loading dialog, then browses the current queue. If the
	 * track is absent it is inserted; if present it is deleted at its position and then inserted
	 * again. Without a current device that supports a song list, it only shows the "unable" toast
	 * and leaves the dialog open.
	 */
	public void playNext() {
		if (!isReady())
			return;

		// Relies on entry 5 being the play-next entry and on refreshPlayNextEnabled having set its
		// flag when the dialog was shown.
		if (songOptionItems.get(5).bEnable == false)
			return;
		AlbumInfo selectedItem = optionsDialog.albumInfos
				.get(optionsDialog.selectedPosition);

		String quailty = null;

		// Only TIDAL tracks are re-wrapped with the stored play quality; for every other source
		// the selected item is used as it is.
		if (selectedItem.sourceType.equals(org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.TIDAL)) {
			quailty = AppUtils2.getPlayQuality(WAApplication.instance);
		}

		if (quailty != null) {
			selectedItem = PlaybackService.withQuality(
					selectedItem.sourceType, quailty, selectedItem);
		}

		final DeviceItem device = WAApplication.instance.currentDevice;
		// The device qualifies when its DLNA play-medium string contains either song-list value;
		// refreshPlayNextEnabled uses the same test.
		if (device != null
				&& (device.devInfoExt.getDlnaPlayMedium().contains(
						"SONGLIST-NETWORK") || device.devInfoExt
						.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
			AlbumInfo selectedAlbumInfo = selectedItem;
			AlbumInfo currentAlbumInfo = WAApplication.instance.currentDevice.devInfoExt
					.getAlbumInfo();
			// Compares title, album and artist with the track the device reports as current; all
			// three fields must be non-null on the current track, because equals is called on
			// them.
			if (currentAlbumInfo.title.equals(selectedAlbumInfo.title)
					&& currentAlbumInfo.album.equals(selectedAlbumInfo.album)
					&& currentAlbumInfo.artist.equals(selectedAlbumInfo.artist)) {
				WAApplication.instance.showToast(
						getActivity(),
						true,
						SkinStrings
								.getString("content_The_music_is_playing"));
				return;
			}
			WAApplication.instance.toggleLoadingDialog(getActivity(), true,
					SkinStrings.getString("content_Please_wait"));
			// A final copy of the selection for use inside the anonymous callbacks.
			final AlbumInfo target = selectedAlbumInfo;
			PlaybackService
					.browseCurrentQueue(new DlnaServiceProvider.CurrentQueueListener() {

						@Override
						public void onSuccess(SourceCurrentQueueItem queueResult) {
							// trackList is rebuilt from the queue result on every call, so it
							// mirrors only the latest browse.
							if (trackList != null) {
								trackList.clear();
							}
							for (int i = 0; i < queueResult.tracksList.size(); i++) {
								AlbumInfo info = queueResult.tracksList.get(i);
								// A track with neither creator nor artist gets the placeholder in
								// both fields, so the artist comparison below has a non-null value
								// for it.
								if (TextUtils.isEmpty(info.creator)
										&& TextUtils.isEmpty(info.artist)) {
									info.creator = "<unknown>";
									info.artist = "<unknown>";
								}
								trackList.add(info);
							}
							if (trackList == null || trackList.size() <= 0) {
								return;
							}
							boolean isInList = false;
							// Counts queue positions from 1. If the target matches the third
							// track, the first two misses raise index from 1 to 3, and the loop
							// breaks with index 3, which is then passed to deleteTracks.
							int index = 1;
							for (AlbumInfo track : trackList) {
								// A queued track matches on title and album plus either artist or
								// creator, a looser test than the now-playing check above.
								if (track.title.equals(target.title)
										&& track.album.equals(target.album)
										&& (track.artist.equals(target.artist) || track.creator
												.equals(target.creator))) {
									isInList = true;
									break;
								}
								index++;
							}

							if (!isInList) {
								// The insert in the already-queued branch builds the same
								// SourceItemBase values and the same position 1, so both paths end
								// with the same queue placement.
								SourceItemBase source = new SourceItemBase();
								source.Name = "CurrentQueue";
								source.Source = "";
								source.SearchUrl = "";
								source.isRadio = false;
								source.Quality = "2";

								PlaybackService.insertTrack(source, target, 1,
										new ServiceCallback() {

											@Override
											public void onSuccess(Map result) {
												WAApplication.instance
														.toggleLoadingDialog(
																getActivity(),
																false, null);
												WAApplication
														.instance
														.showToast(
																getActivity(),
																true,
																SkinStrings
																		.getString("content_Next_To_Play")
																		+ " "
																		+ target.title);
											}

											@Override
											public void onFailure(Throwable e) {
												WAApplication.instance
														.toggleLoadingDialog(
																getActivity(),
																false, null);
												WAApplication
														.instance
														.showToast(
																getActivity(),
																true,
																SkinStrings
																		.getString("content_Added_failed"));
											}
										});
								return;
							}

							// Already queued: remove it first, then insert it as the next track
							PlaybackService.deleteTracks(index, index,
									new ServiceCallback() {

										// Insertion runs only after the delete has succeeded, so
										// the track never appears twice in the queue.
										@Override
										public void onSuccess(Map result) {
											SourceItemBase source = new SourceItemBase();
											source.Name = "CurrentQueue";
											source.Source = "";
											source.SearchUrl = "";
											source.isRadio = false;
											source.Quality = "2";

											PlaybackService
													.insertTrack(source, target, 1,
															new ServiceCallback() {

																@Override
																public void onSuccess(
																		Map result) {
																	WAApplication.instance
																			.toggleLoadingDialog(
																					getActivity(),
																					false,
																					null);
																	WAApplication
																			.instance
																			.showToast(
																					getActivity(),
																					true,
																					SkinStrings
																							.getString("content_Next_To_Play")
																							+ " "
																							+ target.title);
																}

																@Override
																public void onFailure(
																		Throwable e) {
																	WAApplication.instance
																			.toggleLoadingDialog(
																					getActivity(),
																					false,
																					null);
																	WAApplication
																			.instance
																			.showToast(
																					getActivity(),
																					true,
																					SkinStrings
																							.getString("content_Added_failed"));
																}
															});
										}

										@Override
										public void onFailure(Throwable e) {
											// Hides the loading dialog and shows the failure toast
											// through mainHandler, so the UI calls run on that
											// handler's Looper rather than the callback's thread.
											mainHandler
													.post(new Runnable() {
														public void run() {
															WAApplication
																	.instance
																	.toggleLoadingDialog(
																			getActivity(),
																			false,
																			null);
															WAApplication
																	.instance
																	.showToast(
																			getActivity(),
																			true,
																			SkinStrings
																					.getString("content_Added_failed"));
														}
													});
										}

									});

						}

						@Override
						public void onFailure(Throwable error) {
							mainHandler.post(new Runnable() {
								public void run() {
									WAApplication
											.instance
											.toggleLoadingDialog(
													getActivity(), false,
													null);
									WAApplication
											.instance
											.showToast(
													getActivity(),
													true,
													SkinStrings
															.getString("content_Added_failed"));
								}
							});
						}

					});

			// The dialog is dismissed as soon as the asynchronous browse starts, before any queue
			// result arrives.
			optionsDialog.dismiss();
			return;
		}

		// Reached when there is no current device or its play medium has neither song-list value.
		WAApplication.instance.showToast(
				getActivity(),
				true,
				SkinStrings
						.getString("content_Unable_to_complete_this_operation"));
	}

	/**
	 * Acts only on entries whose sourceType is "Tidal": it builds an artist item from the track's
	 * artist name and Singer_ID and opens the artist page over R.id.vfrag. For any other source
	 * nothing happens and the dialog stays open.
	 */
	private void openArtistDetail() {
		if (!isReady())
			return;

		AlbumInfo albumInfo = optionsDialog.albumInfos
				.get(optionsDialog.selectedPosition);
		if (albumInfo.sourceType.equals("Tidal")) {
			FragTidalArtistDetail frag = new FragTidalArtistDetail();
			TiDalMainBaseItem tidalItem = new TiDalMainBaseItem();
			tidalItem.name = albumInfo.artist;
			tidalItem.id = albumInfo.Singer_ID;
			frag.setArtist(tidalItem, "artists");
			FragmentSwitcher.addFragment(getActivity(),
					R.id.vfrag, frag, true);
			FragmentSwitcher.hideFragment(getActivity(), this);
			optionsDialog.dismiss();
		}

	}

	/**
	 * Like openArtistDetail, it acts only for "Tidal": the track is converted into a tracks item
	 * and opened as an album page, and other sources leave the dialog open.
	 */
	private void openAlbumDetail() {
		if (!isReady())
			return;

		AlbumInfo albumInfo = optionsDialog.albumInfos
				.get(optionsDialog.selectedPosition);
		if (albumInfo.sourceType.equals("Tidal")) {
			FragTabMyMusicTracksDetail frag = new FragTabMyMusicTracksDetail();
			frag.setData(
					TiDalTracksBaseItem
							.covert2TracksBaseItem(albumInfo),
					"albums", false, true);
			FragmentSwitcher.addFragment(getActivity(),
					R.id.vfrag, frag, true);
			FragmentSwitcher.hideFragment(getActivity(), this);
			optionsDialog.dismiss();
		}
	}

	/**
	 * Sets the visibility of entry 0, the favorite entry in the default set.
	 */
	public void setFirstOptionVisible(boolean bvisible) {
		if (!isReady())
			return;

		// FAVORITE
		if (true == bvisible) {
			songOptionItems.get(0).bVisible = true;
		} else {
			songOptionItems.get(0).bVisible = false;
		}
	}



	/**
	 * Hides entry 3 when AppConfig.hideAddOption is set or when the selected track is already in
	 * the folder; it needs showTrackList to have set the selection first.
	 */
	public void refreshAddVisibility() {
		if (!isReady())
			return;

		// ADD
		if (AppConfig.hideAddOption == true) {
			songOptionItems.get(3).bVisible = false;
			return;
		} else {
			if (true == actionHelper
					.isFavorite(optionsDialog.albumInfos.get(optionsDialog.selectedPosition))) {
				songOptionItems.get(3).bVisible = false;
			} else {
				songOptionItems.get(3).bVisible = true;
			}
		}

	}

	/**
	 * Applies the same hideDetailOptions override as the loader, so a caller cannot show entry 6
	 * for a non-online source while that flag is on.
	 */
	public void setOptionSixVisible(boolean bvisible) {
		if (!isReady())
			return;

		if (AppConfig.hideDetailOptions && !isOnlineSource)
			bvisible = false;
		if (true == bvisible) {
			songOptionItems.get(6).bVisible = true;
		} else {
			songOptionItems.get(6).bVisible = false;
		}
	}

	public void setOptionSevenVisible(boolean bvisible) {
		if (!isReady())
			return;

		if (AppConfig.hideDetailOptions && !isOnlineSource)
			bvisible = false;
		if (true == bvisible) {
			songOptionItems.get(7).bVisible = true;
		} else {
			songOptionItems.get(7).bVisible = false;
		}

	}

	/**
	 * Unlike entries 6 and 7, entry 4 has no config override; the given flag is stored as it is.
	 */
	public void setOptionFourVisible(boolean bvisible) {
		if (!isReady())
			return;

		songOptionItems.get(4).bVisible = bvisible;

	}

	/**
	 * Enables entry 5 only when the current device supports a song list; playNext refuses to run
	 * while this flag is false.
	 */
	public void refreshPlayNextEnabled() {
		if (!isReady())
			return;

		DeviceItem device = WAApplication.instance.currentDevice;
		if (device != null
				&& (device.devInfoExt.getDlnaPlayMedium().contains(
						"SONGLIST-NETWORK") || device.devInfoExt
						.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
			songOptionItems.get(5).bEnable = true;
		} else {
			songOptionItems.get(5).bEnable = false;
		}
	}

	/**
	 * option is a list position, not an option_Type; a position outside the list makes get throw
	 * IndexOutOfBoundsException.
	 */
	public void setOptionEnabled(int option, boolean bEnable) {
		if (!isReady())
			return;

		songOptionItems.get(option).bEnable = bEnable;
	}

	public void setOptionVisible(int option, boolean bVisible) {
		if (!isReady())
			return;

		songOptionItems.get(option).bVisible = bVisible;
	}

	/**
	 * For example, setOptionsVisible(true, 0, 3) shows entries 0 and 3; calling it with no
	 * positions changes nothing.
	 */
	public void setOptionsVisible(boolean bVisible, int... pos) {
		if (!isReady())
			return;

		for (int i = 0; i < pos.length; i++) {
			songOptionItems.get(pos[i]).bVisible = bVisible;
		}
	}

	/**
	 * Empty hook that addToFavorites calls for "Tidal" entries.
	 */
	public void addTidalTrackToFavorites() {
	}

	/**
	 * Empty hook that addToMyMusic calls for "Tidal" entries.
	 */
	public void onTidalFavoriteAdded() {

	}

	/**
	 * Empty hook for type 8 in the default set.
	 */
	public void onOptionEightSelected() {

	}

	/**
	 * Empty hook for type 9 in the default set and for type 8 in the Deezer set.
	 */
	public void onOptionNineSelected() {

	}

	public void onNapsterOption1() {

	}

	public void onNapsterOption0() {

	}

	public void onNapsterOption4() {

	}

	public void onNapsterOption5() {

	}

	public void onNapsterOption2() {

	}

	public void onNapsterOption3() {

	}

	public void onNapsterOption6() {

	}

	public void onNapsterOption7() {

	}

	public void onNapsterOption9() {

	}

	public void onNapsterOption10() {

	}

	public void onNapsterOption11() {

	}

	public void onNapsterOption8() {

	}

	public void onNapsterOption12() {

	}

	public void onNapsterOption13() {

	}

	public void onNapsterOption14() {

	}

	/**
	 * Empty hook, called by the dismiss listener set in showOptionsDialog each time the popup
	 * closes.
	 */
	public void onMenuDismissed() {

	}

	/**
	 * Filled only by playNext's queue browse.
	 */
	protected List<AlbumInfo> trackList = new ArrayList<AlbumInfo>();

	/**
	 * Guard checked first by every lifecycle and action method here; returning false turns each of
	 * them into a no-op.
	 */
	public abstract boolean isReady();

	/**
	 * 0 selects the default set; 1, 2 and 4 select the other sets in both loadSongOptions and
	 * showOptionsDialog. Since the items are loaded in onCreate, a value that changes later pairs
	 * the old items with a new listener unless loadSongOptions is called again.
	 */
	protected int getSourceType() {
		return 0;
	}
}
