/*
 * Base for the Qobuz pages. It sets pull-to-refresh modes on resume, switches fragments with a
 * slide animation and drives the shared custom progress dialog through dialogItem. It also moves a
 * chosen track to play next on the current device and reacts to logout messages. onCreate
 * registers the page as an observer of MessageCenter and onDestroy removes it, so update only gets
 * messages in between. setOptionAlbums must run before addToQueue, because addToQueue reads the
 * track list and position stored in the static QobuzTrackSelection fields, which every page
 * shares.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.CusDialogProgItem;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.LoginStatus;
import com.galsaza.model.qobuz.observable.MessageCenter;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.DialogProgManager;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragQobuzBase extends FragTabBackBase {
    private Resources resources;
    /**
     * Built with the fragment, it carries callback work over to its looper before dialogs and
     * toasts are touched.
     */
    private Handler handler = new Handler();
    /**
     * Static, so it is shared by every page: the first page that handles the next login-status
     * message resets it, and that page alone skips the logout dialog.
     */
    public static boolean skipLoginStatus;

    /**
     * Subclasses set this false to keep their own list refresh mode.
     */
    public boolean listEnabled = true;

    protected PTRGridView gridView;
    protected PTRListView listView;
    public CusDialogProgItem dialogItem = new CusDialogProgItem();
    public SourceItemBase queueItem = new SourceItemBase();

    @Override
    public void initPageView(View pageView) {
        super.initPageView(pageView);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRefreshMode();
    }

    /**
     * Returns without doing anything when the activity or its fragment manager is null.
     * commitAllowingStateLoss does not throw when the activity state is already saved, but the
     * change can then be lost if that state is restored.
     */
    public static void switchFragment(FragmentActivity fa, int replace, Fragment fragment, boolean addToStack) {
        if (fa == null)
            return;
        FragmentManager fm = fa.getSupportFragmentManager();
        if (fm == null)
            return;

        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.frag_left_in, R.anim.frag_left_out);
        if (ft == null) {
            return;
        }

        ft.replace(replace, fragment);
        if (addToStack) {
            // A null name puts an unnamed entry on the back stack, so back undoes this replace.
            ft.addToBackStack((String) null);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * The grid always gets BOTH. The list gets BOTH only while listEnabled is true.
     */
    private void updateRefreshMode() {
        if (gridView != null) {
            gridView.setMode(PullToRefreshBase.Mode.BOTH);
            gridView.setJustScrolling(true);
        }

        if (listView != null && listEnabled) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
            listView.setJustScrolling(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
        // Registration makes update get MessageCenter messages until onDestroy removes it.
        MessageCenter.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so no message reaches the page once it is destroyed.
        MessageCenter.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Keeps the tracks and the selected one for the options menu: addToQueue acts on them, and
     * the shared options dialog gets them too.
     */
    public void setOptionAlbums(List<AlbumInfo> list, int selectPosition) {
        // Static, so the last page to call this sets the selection that addToQueue on any page
        // reads.
        QobuzTrackSelection.tracks = list;
        QobuzTrackSelection.position = selectPosition;
        showTrackList(list, selectPosition);
    }

    public void addToQueue(SongOptionItem option) {
        if (!option.bEnable)
            return;

        // Precondition: setOptionAlbums has stored a list whose stored position is in range.
        final AlbumInfo info = QobuzTrackSelection.tracks.get(QobuzTrackSelection.position);
        DeviceItem currentDevice = WAApplication.instance.currentDevice;
		// Only a device whose play medium contains SONGLIST-NETWORK or SONGLIST-LOCAL can take the
		// track; any other device, or none, gets the unable toast.
		if (currentDevice != null && (currentDevice.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK") || currentDevice.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
			AlbumInfo albumInfo = WAApplication.instance.currentDevice.devInfoExt.getAlbumInfo();

			// The track is compared with what the device is playing by title, album and artist; on
			// a match the user is told it is playing and nothing else happens.
			if (albumInfo.title.equals(info.title)
					&& albumInfo.album.equals(info.album)
					&& albumInfo.artist.equals(info.artist)) {
				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qobuz_The_music_is_playing"));
				return;
			}

			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Please_wait"));
			// The device's current queue is fetched first and copied into trackList so the track's
			// position in it can be found.
			PlaybackService.getCurrentQueue(new DlnaServiceProvider.CurrentQueueListener() {
				@Override
				public void onSuccess(SourceCurrentQueueItem data) {
					if (trackList != null) {
						trackList.clear();
					}

					for (int i = 0; i < data.tracksList.size(); i++) {
						AlbumInfo item = data.tracksList.get(i);
						trackList.add(item);
					}

					if (trackList != null) {
						// Queue positions count from 1: a match on the third track gives index 3.
						int index = 1;
						boolean bExist = false;
						for (AlbumInfo item : trackList) {
							// A queued entry matches on equal title and album plus either equal
							// artist or equal creator.
							if (item.title.equals(info.title)
									&& item.album.equals(info.album)
									&& (item.artist.equals(info.artist) || item.creator.equals(info.creator))) {
								bExist = true;
								break;
							}
							index++;
						}

						if (!bExist) {
							PlaybackService.addNextToPlay(queueItem, info, 1,
									new ServiceCallback() {
										@Override
										public void onSuccess(
												Map data) {
											WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
											WAApplication.instance
													.showToast(
															getActivity(),
															true,
															SkinStrings
																	.getString("qobuz_Next_To_Play")
																	+ " "
																	+ info.title);
										}

										@Override
										public void onFailure(
												Throwable error) {
											WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
											WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qobuz_Added_failed"));
										}
									});

						} else {
							// The track is already queued: take it out first, then add it as next to play
							PlaybackService.removeFromQueue(
									index, index,
											new ServiceCallback() {
												@Override
												public void onSuccess(Map data) {
													// Runs only after the removal succeeds, so the track
													// is re-added as next to play and the queue never
													// holds it twice.
													PlaybackService.addNextToPlay(queueItem, info, 1, new ServiceCallback() {
														@Override
														public void onSuccess(Map data) {
															WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
															WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qobuz_Next_To_Play") + " " + info.title);
														}

														@Override
														public void onFailure(Throwable error) {
															WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
															WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qobuz_Added_failed"));
														}
													});
												}

												@Override
												public void onFailure(Throwable error) {
													// The failure is posted to handler so the dialog and
													// toast are handled on its looper.
													handler.post(new Runnable() {
														@Override
														public void run() {
															WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
															WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qobuz_Added_failed"));
														}
													});
												}
											});
						}
					}
				}

				@Override
				public void onFailure(Throwable error) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
							WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qobuz_Added_failed"));
						}
					});
				}
			});
        } else {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("qobuz_Unable_to_complete_this_operation"));
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        // Only login-status messages are handled. A logged-in status is ignored, and a logged-out
        // one opens the logout dialog on handler's looper unless skipLoginStatus consumes it.
        if (data instanceof FilterMessage) {
            FilterMessage msg = (FilterMessage) data;
            if (msg.getType() == MessageType.Type_Login_Status) {
                LoginStatus status = msg.getData();

                if (skipLoginStatus) {
                    skipLoginStatus = false;
                    return;
                }

                if (status.loggedIn) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLogoutDialog();
                    }});
            }
        }
    }

    private void showLogoutDialog() {
        QobuzDialogs.showDialog(getActivity(), "",
                SkinStrings.getString("qobuz_Qobuz_account_has_logout"),
                SkinStrings.getString("qobuz_I_got_it"), new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // After confirming, the host's back stack is cleared and the login page
                        // replaces the content without a back stack entry, so back cannot return
                        // to Qobuz pages. The cast expects the host to be
                        // MusicContentPagersActivity.
                        QobuzDialogs.dismissDialog();

                        ((MusicContentPagersActivity) getActivity()).clearBackStack();
                        FragQobuzLogin frag = new FragQobuzLogin();
                        FragmentSwitcher.replaceFragment(getActivity(),
                                R.id.vfrag, frag,false);
                    }});
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With no animation resource the base class decides. Otherwise the resource is loaded, and
        // on entering, the listener calls onSwitchAnimationEnd once the slide ends.
        if (nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if (enter && animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onSwitchAnimationEnd();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        return animation;
    }

    /**
     * Shows, changes or hides the custom loading dialog as the item says.
     */
    public void updateProgressDialog(CusDialogProgItem items) {
        // DialogProgManager shows, updates or hides its dialog according to the fields of the
        // item.
        DialogProgManager.getInstance().updateDialog(items);
    }

    public void hideProgressDialog() {
        // A null dialogItem is replaced first, so hiding works even when nothing was ever shown.
        if (dialogItem == null) {
            dialogItem = new CusDialogProgItem();
        }

        dialogItem.cxt = getActivity();
        dialogItem.message = "";
        dialogItem.visible = false;
        dialogItem.bNavigationBackClick = true;
        dialogItem.bAutoDefineDialog = true;
        updateProgressDialog(dialogItem);
    }

    /**
     * Empty hook that subclasses override for work that should wait until the entering animation
     * has finished.
     */
    protected void onSwitchAnimationEnd() {
    }

    /** Playback was started from this page: the now-playing panel opens (not when picking an alarm). */
    protected void onPlayStarted() {
        if (!alarmMode) {
            FragMenuContentCT.switchPanel(getActivity(), true);
        }
    }

    /** Offers to save item as a preset of the speaker. */
    protected void showPresetDialog(PresetModeItem item) {
        new PubPresetFuc().addPreset(item);
    }

    /** Leaves this page for the one before it; with none under it, as FragTabBackBase does. */
    protected void navigateBack() {
        // Only with no entry on the activity's back stack does this fall back to FragTabBackBase;
        // otherwise the top entry is popped.
        if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.navigateBack();
        } else {
            FragmentSwitcher.popBackStack(getActivity());
        }
    }
}
