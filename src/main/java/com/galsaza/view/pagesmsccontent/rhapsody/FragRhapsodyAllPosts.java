/*
 * Shows a list of posts in one of two modes chosen by setPostType. In mode 1 the category list is
 * taken from a cache or loaded. Category names are built and the first category's posts are
 * loaded. Tapping the pull-down header opens a popup for picking another category. In mode 2 the
 * list shows posts handed in through setPosts and the header is hidden. loadCategoryPosts records
 * selectedCategoryIndex before its asynchronous load, and PostsLoadCallback reads that index to
 * label the header when the posts arrive.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.action.rhapsody.RhapsodyGenreAction;
import com.galsaza.adapter.rhapsody.PostListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.model.rhapsody.RhapsodyPost;
import com.galsaza.view.pagesmsccontent.rhapsody.popup.SourcePopupWindow;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragRhapsodyAllPosts extends FragRhapsodyBase {

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_rhapsody_all_posts, null);
			
			initViews();
			bindListeners();
			applyTheme();
		}
		
		return rootView;
	}

	
	@Override
	public void initViews() {
		listView = (PTRListView) rootView.findViewById(R.id.vlist);
		pullDownLayout = (RelativeLayout) rootView.findViewById(R.id.pull_down);
		typeText = (TextView) rootView.findViewById(R.id.type);
		arrowImage = (ImageView) rootView.findViewById(R.id.iv_arrow);
		container = (RelativeLayout) rootView.findViewById(R.id.container);
		overlayView = rootView.findViewById(R.id.view_forground);
		
		
		initPageView(rootView);
		
		// The dimming overlay starts hidden and is shown only while the category popup is open.
		overlayView.setVisibility(View.GONE);
		
		postAdapter = new PostListAdapter(this);
		listView.setAdapter(postAdapter);
		// A transparent 4-pixel divider gives spacing between post rows without drawing a line.
		listView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.transparent)));
		listView.getRefreshableView().setDividerHeight(4);
	}

	@Override
	public void bindListeners() {
		pullDownLayout.setOnClickListener(pullDownClickListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is not a post row, so post i sits at position i + 1. Taps outside the
				// post range are ignored.
				int index = position -1;
				if(index < 0 || index >= posts.size())
					return;
				
				FragRhapsodyPostDetail f = new FragRhapsodyPostDetail();
				f.setPost(posts.get(index));
				replaceFragment(getActivity(), R.id.vfrag, f, true);
			}
		});
	}
	
	
	@Override
	public void applyTheme() {
		int themeColor = ThemeColors.colorOverlay;
		
		if(typeText != null)
			typeText.setTextColor(themeColor);
		
		
		// The arrow icon is tinted with the overlay theme color. If the skin lookup or tint yields
		// null, the arrow keeps its layout image.
		Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "sourcemanage_iheartliveradio_001_default");
		if(drawable != null){
			drawable = SkinStrings.tintDrawable(WAApplication.instance, drawable, themeColor);
			if(drawable != null){
				arrowImage.setImageDrawable(drawable);
			}
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(postType == 1){
			categories = RhapsodyGenreAction.getInstance().getCachedCategories();
			// An empty or missing cache triggers a network load. Its callback calls
			// enablePullToRefresh once categories arrive.
			if(categories == null || categories.size() == 0){
				RhapsodyGenreAction.getInstance().loadCategories(categoryCallback);
			}else{
				enablePullToRefresh();
			}
		}else if(postType == 2){
			// Mode 2 has no category picker, so the header is hidden and only the given posts or
			// the empty message are shown.
			pullDownLayout.setVisibility(View.GONE);
			if(posts == null || posts.size() <= 0){
				String text = SkinStrings.getString(WAApplication.instance, 0, "napster_No_posts_are_available_for_this_genre_");
				showEmptyView(rootView, true, text);
			}else{
				postAdapter.setData(posts);
				showEmptyView(rootView, false, null);
			}
		}
		
	}
	
	private void enablePullToRefresh(){
		// Does work only while no names have been built. Later calls keep the current category and
		// posts instead of reloading the first one.
		if(categoryNames == null || categoryNames.size() == 0){
			categoryNames = buildCategoryNames(categories);
			// An empty category list gives an empty name list, and the page shows the no-posts
			// message instead of loading.
			if(categoryNames == null || categoryNames.size() == 0){
				String text = SkinStrings.getString(WAApplication.instance, 0, "napster_No_posts_are_available_for_this_genre_");
				showEmptyView(rootView, true, text);
				return;
			}
			typeText.setText(categoryNames.get(0));
			loadCategoryPosts(0);
		}
	}
	
	private RelativeLayout pullDownLayout = null;
	
	private TextView typeText = null;
	
	private ImageView arrowImage = null;
	
	private SourcePopupWindow genrePopup = null;
	
	View overlayView;
	
	private RelativeLayout container = null;
	
	private View.OnClickListener pullDownClickListener = new View.OnClickListener() {
		
		@TargetApi(19)
		@Override
		public void onClick(View v) {
			if(v == pullDownLayout){
				if(genrePopup == null){
					// The popup matches the header's width and takes 5/6 of the container height.
					// For example, a 1200-pixel container gives a 1000-pixel popup.
					genrePopup = new SourcePopupWindow(getContext(), pullDownLayout.getWidth(), container.getHeight() * 5 / 6);
					genrePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							// Dismissing the popup, whether by a pick, an outside tap or a second
							// header tap, restores the header background, hides the overlay and
							// turns the arrow back down.
							pullDownLayout.setBackgroundResource(R.drawable.icon_libg_f);
							overlayView.setVisibility(View.GONE);
							animateArrow(false);
						}
					});
					genrePopup.setItems(categoryNames);
					genrePopup.setSelectedIndex(0);
					genrePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Popup rows are offset by one like the post list. Names are built one
							// per category, so checking against categories also bounds the name
							// list.
							int index = position -1;
							if(index >= 0 && index < categories.size()){
								loadCategoryPosts(index);
								genrePopup.setSelectedIndex(index);
								genrePopup.dismiss();
							}
						}
					});
				}
				
				// Each header tap toggles the popup. On opening, the names and selection are
				// refreshed from the current state, so the highlight follows selectedCategoryIndex
				// rather than the 0 set at creation.
				if(!genrePopup.isShowing()){
					overlayView.setVisibility(View.VISIBLE);
					genrePopup.setItems(categoryNames);
					genrePopup.setSelectedIndex(selectedCategoryIndex);
					genrePopup.showAsDropDown(pullDownLayout, 0, 0, 0);
					pullDownLayout.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
					animateArrow(true);
				}else{
					overlayView.setVisibility(View.GONE);
					genrePopup.dismiss();	
				}
			}
		}
	};
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The popup is released only when it is still showing, which also hides the overlay it
		// caused.
		if(genrePopup != null && genrePopup.isShowing()){
			genrePopup.dismiss();
			genrePopup = null;
			overlayView.setVisibility(View.GONE);
		}
	}
	
	private void animateArrow(boolean up){
		RotateAnimation rotateAnim = null;
		// Opening rotates the arrow from 0 to 180 degrees about its center. Closing rotates from
		// 180 to 360, which ends at the starting orientation. setFillAfter keeps the final angle
		// after the 100 ms animation.
		if(up)
			rotateAnim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		else
			rotateAnim = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(100);
        rotateAnim.setFillAfter(true);
        arrowImage.startAnimation(rotateAnim);
	}
	
	private List<RhapsodyCategory> categories = null;
	
	private List<String> categoryNames = null;
	
	private List<RhapsodyPost> posts = null;
	
	private PostListAdapter postAdapter = null;
	
	private int postType = 1;
	
	public void setPosts(List<RhapsodyPost> posts){
		this.posts = posts;
	}
	
	public void setPostType(int type){
		// Values other than 1 and 2 are ignored, and the previous mode stays.
		if(type != 1 && type != 2)
			return;
		postType = type;
	}
	
	
	private List<String> buildCategoryNames(List<RhapsodyCategory> categories){
		// Null input gives null and empty input gives an empty list. Names keep category order, so
		// name i belongs to category i.
		if(categories == null)
			return null;
		List<String> names = new ArrayList<String>();
		for(int i = 0; i < categories.size(); ++i){
			RhapsodyCategory category = categories.get(i);
			names.add(category.name);
		}
		return names;
	}
	
	/**
	 * Loads categories with retries. The counter resets only on success.
	 */
	private RhapsodyCallbacks.ListCallback<RhapsodyCategory> categoryCallback = new RhapsodyCallbacks.ListCallback<RhapsodyCategory>() {

		private int loadFailures = 0;
		
		
		@Override
		public void onSuccess(List<RhapsodyCategory> categories) {
			loadFailures = 0;
			FragRhapsodyAllPosts.this.categories = categories;
			enablePullToRefresh();
		}

		@Override
		public void onError(Throwable error) {
			++loadFailures;
			// Errors 1 through 3 each reissue the load, so there are four attempts in all. The
			// fourth error shows the no-posts message. Because the counter is not reset there, any
			// later error goes straight to that message.
			if(loadFailures <= 3){
				RhapsodyGenreAction.getInstance().loadCategories(categoryCallback);
			}else{
				String text = SkinStrings.getString(WAApplication.instance, 0, "napster_No_posts_are_available_for_this_genre_");
				showEmptyView(rootView, true, text);
			}
		}
		
	};
	
	private int selectedCategoryIndex;
	
	private void loadCategoryPosts(int index){
		// The index is stored even when the category has no entries and nothing loads. The header
		// text changes only when a load succeeds.
		selectedCategoryIndex = index;
		RhapsodyCategory category = categories.get(index);
		if(category.entries != null && category.entries.size() > 0){
			showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
			if(postsCallback == null)
				postsCallback = new PostsLoadCallback();
			// Posts are fetched for the category's first entry only, with a limit of 50.
			PlaylistService.loadPosts(category.entries.get(0).id, 50, postsCallback);
		}
	}
	
	
	class PostsLoadCallback implements RhapsodyCallbacks.ListCallback<RhapsodyPost>{
		/**
		 * Counts errors and is never reset, because success does not clear it.
		 */
		int failures = 0;

		@Override
		public void onSuccess(List<RhapsodyPost> posts) {
			FragRhapsodyAllPosts.this.posts = posts;
			postAdapter.setData(FragRhapsodyAllPosts.this.posts);
			
			// The header is labelled from the index at completion time. If the user picked again
			// before this load finished, it shows the latest pick.
			typeText.setText(categoryNames.get(selectedCategoryIndex));
			
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			
			if(FragRhapsodyAllPosts.this.posts == null || FragRhapsodyAllPosts.this.posts.size() == 0){
				String text = SkinStrings.getString(WAApplication.instance, 0, "napster_No_posts_are_available_for_this_genre_");
				showEmptyView(rootView, true, text);
			}else{
				showEmptyView(rootView, false, null);
			}
		}

		@Override
		public void onError(Throwable error) {
			++failures;
			if(failures >= 3){
				
			}
		}
	}

	PostsLoadCallback postsCallback = null;
	
}
