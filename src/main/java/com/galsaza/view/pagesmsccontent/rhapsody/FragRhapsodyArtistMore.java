/*
 * Shows one artist's content in three tabs: tracks, albums and similar artists. Each tab is a
 * child fragment placed into a container inside this page. The caller sets the data and the
 * starting tab before the view is created. initViews opens that tab, and the radio-group listener
 * switches tabs afterwards. Each child fragment is created on first use and reused. highlightTab
 * places a shared tinted background on the active radio. The back button pops the back stack and
 * the more button opens the search page.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyArtist2;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.util.List;

public class FragRhapsodyArtistMore extends FragRhapsodyBase {

	private Button backButton = null;
	
	private TextView titleText = null;
	
	private Button moreButton = null;
	
	private TextView artistNameText = null;
	
	private RadioGroup tabGroup;
	
	private RadioButton tracksRadio, albumsRadio, similarRadio;
	
	
	private FragRhapsodyArtist_Tracks tracksFragment = null;
	
	private FragRhapsodyArtist_Albums albumsFragment = null;
	
	private FragRhapsodyArtist_SimilarArtist similarArtistFragment = null;
	
	private List<RhapsodyTrack> tracks;
	
	private List<RhapsodyAlbum> albums;
	
	private RhapsodyArtist2 similarArtist;
	
	private RhapsodyArtist artistInfo;
	
	public void setTracks(List<RhapsodyTrack> tracks){
		this.tracks = tracks;
	}
	
	public void setAlbums(List<RhapsodyAlbum> albums){
		this.albums = albums;
	}
	
	public void setSimilarArtist(RhapsodyArtist2 artist){
		this.similarArtist = artist;
	}
	
	public void setArtistInfo(RhapsodyArtist artist){
		this.artistInfo = artist;
	}
	
	/**
	 * The default of -1 matches no tab, so no child fragment is opened and no radio is highlighted
	 * until the user picks one.
	 */
	private int selectedTab = -1;
	
	public void setSelectedTab(int tab){
		this.selectedTab = tab;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_rhapsody_artist_more, null);
			
			initViews();
			bindListeners();
			applyTheme();
		}
		
		return rootView;
	}

	
	private FrameLayout container = null;
	
	@Override
	public void initViews() {
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleText = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		
		initPageView(rootView);
		
		// give the tab container its own id so the tab fragments can be placed into it
		container = (FrameLayout) rootView.findViewWithTag("artist_more_container");
		container.setId((int) SystemClock.uptimeMillis());
		
		artistNameText = (TextView) rootView.findViewById(R.id.artist_name);
		// Without artist info, the name view keeps its layout text.
		if(artistInfo != null) artistNameText.setText(artistInfo.name);
		
		tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
		tracksRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
		albumsRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
		similarRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
		
		tracksRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Tracks"));
		albumsRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Albums"));
		similarRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Similar_Artists"));
		
		// initViews runs before bindListeners, so this check does not fire the tab listener. That
		// is why the starting child fragment is created and placed here directly.
		if(selectedTab == 0){
			tabGroup.check(R.id.radio_one);
			titleText.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Tracks").toUpperCase());
			tracksFragment = new FragRhapsodyArtist_Tracks();
			tracksFragment.setArtist(artistInfo);
			tracksFragment.setTracks(tracks);
			FragmentSwitcher.replaceFragment(getActivity(), container.getId(), tracksFragment, false);
		}else if(selectedTab == 1){
			tabGroup.check(R.id.radio_two);
			titleText.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Albums").toUpperCase());
			albumsFragment = new FragRhapsodyArtist_Albums();
			albumsFragment.setAlbums(albums);
			FragmentSwitcher.replaceFragment(getActivity(), container.getId(), albumsFragment, false);
		}else if(selectedTab == 2){
			tabGroup.check(R.id.radio_three);
			titleText.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Similar_Artists").toUpperCase());
			similarArtistFragment = new FragRhapsodyArtist_SimilarArtist();
			similarArtistFragment.setArtist(similarArtist);
			FragmentSwitcher.replaceFragment(getActivity(), container.getId(), similarArtistFragment, false);
		}
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This local hides the field and starts at 0 for the tracks tab. The field keeps
				// the initial tab, which applyTheme highlights.
				int selectedTab = 0;
				if(checkedId == R.id.radio_one){
					titleText.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Tracks").toUpperCase());
					// A tab fragment is created once with the data held at that moment. Returning
					// to the tab reuses the same instance, so later setter calls on this page do
					// not reach it.
					if(tracksFragment == null){
						tracksFragment = new FragRhapsodyArtist_Tracks();
						tracksFragment.setArtist(artistInfo);
						tracksFragment.setTracks(tracks);
					}
					FragmentSwitcher.replaceFragment(getActivity(), container.getId(), tracksFragment, false);
				}else if(checkedId == R.id.radio_two){
					titleText.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Albums").toUpperCase());
					if(albumsFragment == null){
						albumsFragment = new FragRhapsodyArtist_Albums();
						albumsFragment.setAlbums(albums);
					}
					FragmentSwitcher.replaceFragment(getActivity(), container.getId(), albumsFragment, false);
					selectedTab = 1;
				}else if(checkedId == R.id.radio_three){
					titleText.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Similar_Artists").toUpperCase());
					if(similarArtistFragment == null){
						similarArtistFragment = new FragRhapsodyArtist_SimilarArtist();
						similarArtistFragment.setArtist(similarArtist);
					}
					FragmentSwitcher.replaceFragment(getActivity(), container.getId(), similarArtistFragment, false);
					selectedTab = 2;
				}
				
				// The highlight follows the checked radio.
				highlightTab(selectedTab);
			}
		});
	}
	
	
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == backButton){
				FragmentSwitcher.popBackStack(getActivity());
			}
			else if(v == moreButton){
				// The more button opens a new search page in the main fragment area.
				FragRhapsodySearch f = new FragRhapsodySearch();
				replaceFragment(getActivity(), R.id.vfrag, f, true);
			}
		}
	};

	Drawable tabBackground = null;
	
	private void highlightTab(int index){
		if(tabBackground == null){
			// The tinted drawable is built once and cached. The same Drawable object goes to
			// whichever radio is active, so all three are cleared first and exactly one keeps it.
			tabBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_rhapsody_tab));
			tabBackground = SkinStrings.applyTint(tabBackground, ThemeColors.colorAccent);
		}
		
		tracksRadio.setBackground(null);
		albumsRadio.setBackground(null);
		similarRadio.setBackground(null);
		
		// If wrapping or tinting yields null, the backgrounds stay cleared and no tab is
		// highlighted.
		if(tabBackground != null){
			if(index == 0)
				tracksRadio.setBackground(tabBackground);
			else if(1 == index)
				albumsRadio.setBackground(tabBackground);
			else if(2 == index)
				similarRadio.setBackground(tabBackground);
		}
	}
	
	
	@Override
	public void applyTheme() {
		// Despite its name, this call only sets the text color state lists of the three radios
		// from the secondary and primary theme colors.
		enablePullToRefresh();
		
		// Runs after initViews, so the radios exist and the starting tab, or none for -1, is
		// highlighted.
		highlightTab(selectedTab);
	}

	private void enablePullToRefresh(){
		tracksRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		albumsRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		similarRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
	}
}
