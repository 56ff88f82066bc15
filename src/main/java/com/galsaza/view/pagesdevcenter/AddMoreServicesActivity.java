/*
 * Shows a settings page that lists the local music sources as one switchable group and lets the
 * user change which sources appear on the main menu. It also opens the feedback, logo or quality
 * screens as fragments inside the vcontent container. onCreate calls initViews before
 * bindListeners because initViews builds the group and the adapter, and the item listener is
 * attached only when that adapter exists. Toggles stay in memory in changed and selectedItems.
 * They are saved through MusicSourceManager, and the slide menu refreshed, only when the page is
 * left by the back key or either header button.
 */
package com.galsaza.view.pagesdevcenter;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.services.ServiceListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.lock.LockService;
import com.galsaza.lock.OverlayManager;
import com.galsaza.model.local_music.LocalMusicGroup;
import com.galsaza.model.local_music.MainItem;
import com.galsaza.model.local_music.MusicSourceManager;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.view.page.PageInitializer;
import com.galsaza.view.page.PageViewInitializer;
import com.galsaza.view.pagesdevcenter.local.SendDebugLogFragment;
import com.galsaza.view.pagesdevcenter.local.FragQualityChooser;
import com.galsaza.view.pagesdevcenter.local.FragSendDebugLogH5;
import com.galsaza.view.pagesdevcenter.local.LogoFragment;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class AddMoreServicesActivity extends FragmentActivity implements PageInitializer {

      private Button backButton;
      private Button moreButton;
      private TextView titleView = null;
      private Resources resources = null;
      private ListView serviceList;
      private ServiceListAdapter adapter;
      View headerView;
      RelativeLayout backgroundLayout = null;
      LinearLayout contentLayout;
      /**
       * addLocalMusicItem adds exactly one group here, so the list is never empty once initViews
       * has run.
       */
      List<LocalMusicGroup> itemGroups = new ArrayList<LocalMusicGroup>();
      /**
       * Becomes true on the first toggle and is never reset, so toggling an entry twice still
       * leads to a save on exit.
       */
      private boolean changed = false;
      /**
       * The list handed over by the last toggle, whose bOpen flags are what get saved; it stays
       * null until a toggle happens.
       */
      private List<MainItem> selectedItems = null;
      Switch lockSwitch;
      private RelativeLayout feedbackItem;
      private TextView feedbackLabel;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.act_add_more_services);

            initViews();
            bindListeners();
            init();
      }

      /**
       * Looks up the views, fills the skinned texts and applies the shared page setup. It then
       * builds the source group and binds it to the list, creating the adapter only for a
       * non-empty group list.
       */
      public void initViews() {
            resources = WAApplication.instance.getResources();
            headerView = findViewById(R.id.vheader);
            titleView = (TextView) findViewById(R.id.vtitle);
            backgroundLayout = (RelativeLayout) findViewById(R.id.vbglayout);
            contentLayout = (LinearLayout) findViewById(R.id.linearLayout1);
            serviceList = (ListView) findViewById(R.id.vlist);
            backButton = (Button) findViewById(R.id.vback);
            moreButton = (Button) findViewById(R.id.vmore);

            feedbackLabel = (TextView) findViewById(R.id.feedback_name);
            feedbackItem = (RelativeLayout) findViewById(R.id.feedback_item);

            // The skinned title is upper-cased with the device's default locale.
            titleView.setText(SkinStrings.getString("content_Add_More_Services").toUpperCase());
            // The feedback label may be missing from the layout, so its text is set only when the
            // view exists.
            if (feedbackLabel != null) {
                  feedbackLabel.setText(SkinStrings.getString("setting_Send_us_feedback"));
            }
            initPageView(findViewById(R.id.vparentview));
            addLocalMusicItem();
            if (itemGroups != null && !itemGroups.isEmpty()) {
                  adapter = new ServiceListAdapter(this);
                  adapter.setItems(itemGroups);
                  serviceList.setAdapter(adapter);
            }

      }

      @Override
      public void initPageView(View rootView) {
            PageViewInitializer pageViewInitializer = new PageViewInitializer();
            pageViewInitializer.initPageView(rootView);
      }

      /**
       * Must run after initViews, because it reads the views and the adapter that initViews
       * creates.
       */
      public void bindListeners() {
            feedbackItem.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                        // The AppConfig flag picks which of the two feedback fragments is added
                        // over the content area.
                        if (AppConfig.sendDebugLogH5) {
                              FragSendDebugLogH5 fragSendDebugLog = new FragSendDebugLogH5();
                              FragmentSwitcher.addFragment(AddMoreServicesActivity.this, R.id.vcontent,
                                      fragSendDebugLog, true);
                        } else {
                              SendDebugLogFragment feedackFragment = new SendDebugLogFragment();
                              FragmentSwitcher.addFragment(AddMoreServicesActivity.this, R.id.vcontent, feedackFragment,
                                      true);
                        }
                  }
            });
            // The back and more buttons behave the same way: both save pending toggles and close
            // the page.
            backButton.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View arg0) {
                        saveAndFinish();
                  }
            });

            moreButton.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View arg0) {
                        saveAndFinish();
                  }
            });

            if (adapter != null) {
                  adapter.setItemActionListener(new ServiceListAdapter.ItemActionListener() {

                        @Override
                        public void onItemClick(int groupIndex) {
                              // Index 0 opens the logo screen and index 1 the quality chooser; any
                              // other index does nothing.
                              if (groupIndex == 0) {

                                    LogoFragment fragment = new LogoFragment();
                                    FragmentSwitcher.addFragment(AddMoreServicesActivity.this, R.id.vcontent, fragment,
                                            true);
                              } else if (groupIndex == 1) {
                                    FragQualityChooser fragment = new FragQualityChooser();
                                    FragmentSwitcher.addFragment(AddMoreServicesActivity.this, R.id.vcontent, fragment,
                                            true);
                              }

                        }

                        @Override
                        public void onItemToggle(int groupIndex, List<MainItem> items) {
                              // Flips the bOpen flag of the entry at groupIndex in the passed list
                              // and keeps a reference to the whole list for saving. For example,
                              // two toggles on entry 2 leave its flag as it started, but changed
                              // stays true.
                              changed = true;
                              items.get(groupIndex).bOpen = !items.get(groupIndex).bOpen;
                              selectedItems = items;
                        }

                  });
            }
      }

      public void init() {
            placeholder();
      }

      /**
       * Builds the only group shown: type 0, expanded and switchable, titled from the skin,
       * holding the visible source items from MusicSourceManager.
       */
      private void addLocalMusicItem() {
            List<MainItem> items = MusicSourceManager.getVisibleSourceItems(this);
            LocalMusicGroup group = new LocalMusicGroup();
            group.type = 0;
            group.expanded = true;
            group.switchable = true;
            group.title = SkinStrings.getString("setting_Select_to_display_on_main_");
            group.items = items;
            itemGroups.add(group);
      }

      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:  //返回键
                  // Saving and finishing here, then returning false, keeps the framework's default
                  // back handling from running as well.
                  saveAndFinish();
                  return false;
            default:break;
            }
            return super.onKeyDown(keyCode, event);
      }

      /**
       * Called from click and key handlers on the UI thread, where runOnUiThread runs the runnable
       * at once, so saving and the menu refresh complete before finish.
       */
      public void saveAndFinish() {
            if (changed) {
                  runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                              MusicSourceManager.saveSourceStates(AddMoreServicesActivity.this, getSelectedItems());
                              MenuSlideManager.getInstance().refreshLocalMusic();
                        }
                  });
            }

            finish();
      }

      /**
       * Returns an empty list instead of null when no toggle has stored one; otherwise it returns
       * the stored list itself.
       */
      private List<MainItem> getSelectedItems() {
            List<MainItem> items = new ArrayList<MainItem>();
            if (selectedItems == null) {
                  return items;
            }

            return selectedItems;
      }

      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only request code 100 is handled beyond the super call, and the branch depends on
            // whether overlay permission is now granted.
            if (requestCode == 100) {
                  boolean b = Settings.canDrawOverlays(AddMoreServicesActivity.this);
                  // Without permission, the lock widget is torn down only when the lock screen is
                  // enabled, the API level is M or higher and the overlay was marked shown.
                  // Teardown means unchecking the switch, clearing both flags and stopping
                  // LockService.
                  if (!b) {
                        if (AppConfig.lockScreenEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                              if (OverlayManager.getInstance().isOverlayShown()) {
                                    if (lockSwitch != null) {
                                          lockSwitch.setChecked(false);
                                    }
                                    OverlayManager.getInstance().setLockWidgetStatus(false);
                                    OverlayManager.getInstance().setOverlayShown(false);
                                    stopService(new Intent(this, LockService.class));
                              }
                        }
                  } else {
                        // Marking the overlay shown first makes the isOverlayShown check below
                        // pass. Starting LockService then depends on the lock-screen flag, the API
                        // level and a second permission check.
                        OverlayManager.getInstance().setOverlayShown(true);
                        if (AppConfig.lockScreenEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                              if (OverlayManager.getInstance().isOverlayShown()
                                      && Settings.canDrawOverlays(getApplicationContext())) {
                                    startService(new Intent(this, LockService.class));
                                    if (lockSwitch != null) {
                                          lockSwitch.setChecked(true);
                                    }
                                    OverlayManager.getInstance().setLockWidgetStatus(true);
                              }
                        }
                  }

            }
      }

      /**
       * Empty body, so init has no effect beyond this call.
       */
      private void placeholder() {

      }
}
