/*
 * Starts BLE setup by listing the products that can be added, one per row, and moves to the
 * power-on step when one is tapped. initViews loads the product list, fills the adapter and sets
 * the prompt text; refreshBackground and applyFonts then colour and style that prompt. Leaving the
 * page closes the activity when UPnP devices are already known, and goes to the device search step
 * otherwise.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.model.EasyLinkProduct;
import com.galsaza.view.pagesmsccontent.easylink.ble_link_3.adapter.ProductAdapter;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragBLElink3Product extends FragBLELink3Base {

    private List<EasyLinkProduct> products = new ArrayList<>();

    ProductAdapter productAdapter;

    RecyclerView recyclerView;

    TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "FragBLElink3Product";
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_blelink3_select_product, null);
        initViews();
        bindListeners();
        refreshBackground();
        setupPage(rootView);
        applyFonts();
        return rootView;
    }

    @Override
    public void initViews() {

        titleView = rootView.findViewById(R.id.tv_label);
        recyclerView = rootView.findViewById(R.id.recycle_view);

        showNextButton(rootView, false);
        showBackButton(rootView, false);
        showCloseButton(rootView, true);

        // Loads products before the adapter is created and given the list.
        applyBackground();

        productAdapter = new ProductAdapter(getActivity());
        // A grid with one column, so products appear as a single vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(WAApplication.instance.getApplicationContext(), 1);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        productAdapter.setProducts(products);
        recyclerView.setAdapter(productAdapter);

        if (titleView != null) {
            titleView.setText(SkinStrings.getString("Select the product you'd like to add to your home."));
        }

    }

    private void applyBackground() {
        if (products != null) {
            products.clear();
        } else {
            products = new ArrayList<>();
        }
        // products ends up as the list returned by EasyLinkProduct.getProducts.
        products = EasyLinkProduct.getProducts();
    }

    @Override
    public void bindListeners() {
        productAdapter.setOnProductClickListener(new ProductAdapter.OnProductClickListener() {
            @Override
            public void onProductClick(final EasyLinkProduct data) {
                // Stores the tapped product in the inherited directEzHelper field before switching
                // to the power-on step.
                directEzHelper = data;
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE3_POWERON);
            }
        });
    }

    @Override
    public void releaseResources() {
        super.releaseResources();
        // With devices already found, the whole add-device activity closes; otherwise the flow
        // goes back to device search. The back button is hidden on this page.
        if (UpnpDeviceManager.getInstance().hasDevices()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (getActivity() != null) {
            ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
        }
    }

    @Override
    public void refreshBackground() {
        applyPageSkin(rootView);
        // Called from onCreateView after initViews, so titleView is already bound.
        initBluetoothAdapter();
    }

    /**
     * Only colours the prompt text with the border theme colour.
     */
    private void initBluetoothAdapter() {
        if (titleView != null)
            titleView.setTextColor(ThemeColors.colorBorder);
    }

    @Override
    public void applyFonts() {
        if (AppConfig.useSkinFonts) {
            FontManager.getInstance().applyFont(titleView, FontConfig.getInstance().getFontFamily());
        } else {
            LPFontUtils.getInstance().applyTextStyle(titleView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        }
    }
}
