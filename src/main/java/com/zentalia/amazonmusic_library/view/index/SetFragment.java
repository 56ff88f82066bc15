/*
 * Settings screen for the explicit-content filter, the account email and logout. loadData shows
 * the stored explicit setting and the email. Tapping the checkbox asks the host, through
 * GlobalCallbacks, to show a confirm dialog, and the dialog's callbacks set the box. A NodeAdapter
 * the caller may supply through setAdapter is redrawn when this screen detaches and on update.
 * Back pops the fragment, and logout is left to the host along with this screen's tab index.
 */
package com.zentalia.amazonmusic_library.view.index;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentalia.amazonmusic_library.common.LoadingListener;
import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.base.BaseFragment;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.amazonmusic_library.view.adapter.NodeAdapter;

import java.util.Observable;

public class SetFragment extends BaseFragment {
    private CheckBox explicitCheckBox;
    private RelativeLayout emailLayout;
    private TextView emailText;
    private ImageView backButton;
    /**
     * Set from outside through setAdapter and may stay null; each use checks for null first.
     */
    private NodeAdapter adapter;
    private int tabIndex;
    /**
     * Main-thread handler that update posts to. handleMessage only looks at messages whose arg1 is
     * 200, and their obj must then be a non-null Integer, or the cast or unboxing throws.
     */
    public Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1== 200){
                if ((Integer) msg.obj==1){
                    CheckBox checkBox = explicitCheckBox;
                }
            }
        }
    };
    public  void setTabIndex(int tabIndex)
    {
        this.tabIndex =tabIndex;
    };
    public  void setAdapter(NodeAdapter adapter)
    {
        this.adapter =adapter;
    };

    @Override
    protected int getLayoutId() {
        return R.layout.frag_set;
    }
    @Override
    protected void initViews() {
       explicitCheckBox=rootView.findViewById(R.id.prime_explicit_cb);
       emailLayout=rootView.findViewById(R.id.v_item_email_rl);
       emailText=rootView.findViewById(R.id.prime_email_tv);
       backButton=rootView.findViewById(R.id.set_back_btn);
       logoutText=rootView.findViewById(R.id.set_logout_btn);
    }
    private TextView logoutText;
    @Override
    protected void initListeners() {
        explicitCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box has already toggled when the click arrives, so isChecked gives the state
                // the user asked for: checked asks to block (mode 1), unchecked asks to unblock
                // (mode 0).
                if (explicitCheckBox.isChecked()) {
                    // With no GlobalCallbacks instance, no dialog appears and the box keeps its
                    // toggled state.
                    if (GlobalCallbacks.instance!=null){
                        GlobalCallbacks.instance.showConfirmDialog(getActivity(), getResources().getString(R.string.primemusic_primemusic_Block_Explicit_Songs),
                                getResources().getString(R.string.primemusic_primemusic_Songs_with_explicit_language_will_be_blocked_on_this_device_),
                                getResources().getString(R.string.primemusic_primemusic_Cancel),getResources().getString(R.string.primemusic_primemusic_Block),
                                1, new LoadingListener() {
                                    // The dialog reports back through these callbacks: onStart
                                    // keeps the box checked and onFinish unchecks it, so the final
                                    // state follows whichever callback the host invokes.
                                    @Override
                                    public void onStart() {
                                        explicitCheckBox.setChecked(true);
                                    }

                                    @Override
                                    public void onFinish() {
                                        explicitCheckBox.setChecked(false);
                                    }
                                });
                    }

                } else {
                    if (GlobalCallbacks.instance!=null){
                        GlobalCallbacks.instance.showConfirmDialog(getActivity(), getResources().getString(R.string.primemusic_primemusic_Unblock_Explicit_Songs),
                                getResources().getString(R.string.primemusic_primemusic_Songs_with_explicit_language_are_blocked_on_this_device__Would_you_like_to_unblock_),
                                getResources().getString(R.string.primemusic_primemusic_Cancel)
                                ,getResources().getString(R.string.primemusic_primemusic_Unblock), 0, new LoadingListener() {
                                    // Mirror of the blocking case: onStart keeps the box unchecked
                                    // and onFinish checks it again.
                                    @Override
                                    public void onStart() {
                                        explicitCheckBox.setChecked(false);
                                    }

                                    @Override
                                    public void onFinish() {
                                        explicitCheckBox.setChecked(true);
                                    }
                                });
                    }

                }
            }
        });
        explicitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity()!=null){
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //logout
                if (GlobalCallbacks.instance!=null){
                    // The host receives the activity and this screen's tab index; with no instance
                    // registered, the tap does nothing.
                    GlobalCallbacks.instance.logout(getActivity(),tabIndex);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("MYexplicit","onDetach 执行了111");
        // Redraws the caller-supplied list as this screen detaches; without setAdapter, nothing
        // happens.
        if(adapter!=null){
            Log.d("MYexplicit","onDetach 执行了");
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void loadData() {
        // A stored 0 unchecks the box and any other value checks it. setChecked does not fire the
        // click listener, so no dialog opens on load.
        if (LogUtils.getExplicitSetting(getActivity()) == 0) {
            explicitCheckBox.setChecked(false);
        } else {
            explicitCheckBox.setChecked(true);
        }
        // The email row is shown only for a non-empty stored email; a null or empty value clears
        // the text and hides the row.
        if (!TextUtils.isEmpty(LogUtils.getEmail(getActivity()))) {
            emailText.setText(LogUtils.getEmail(getActivity()));
            emailLayout.setVisibility(View.VISIBLE);
        } else {
            emailText.setText("");
            emailLayout.setVisibility(View.GONE);
        }
    }
    @Override
    public void update(Observable observable, Object data) {
        // Posts the redraw to the main thread and does nothing if no adapter was supplied.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }


}
