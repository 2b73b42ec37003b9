/*
 * Loads layouts from a separate resource package and picks which ethernet layout name fits the
 * running device. The constructor resolves a context for that package once. getEthernetLayoutId
 * turns the device model, a panel type string and a BoardModel into a layout name, then into a
 * resource id in that package. inflateEthernetGraphic inflates such an id and fills a tagged
 * label. An id of 0 means no layout applies or none was found.
 */
package com.norletor.lib.PanelGraphic;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.SMARTBuild;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norletor.commonframework.FontUtils;
import com.norletor.commonframework.ModelType;

/**
 * Provide access to some resources from PanelGraphic apk.
 */
public class PanelGraphic {
    /**
     * Context of the resource package, or null when the package can't be found; every layout
     * lookup and inflation goes through it.
     */
    private final Context mContext;

    public PanelGraphic(Context context) {
        mContext = getPackageContext(context, "com.norletor.app.PanelGraphic");
    }

    /**
     * Inflates a layout id from the resource package into container. When the tree holds a view
     * tagged ethernet_text, sets that view's text to systemLabel in the handwriting typeface. The
     * id must belong to the resource package, as returned by getEthernetLayoutId, because the
     * inflater uses that package's resources.
     */
    public View inflateEthernetGraphic(int ethernetGraphicLayoutId, ViewGroup container,
                                       String systemLabel) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With a non-null container the inflated views are attached and the container itself is
        // returned, so the tag search below also covers the container's other children.
        View root = inflater.inflate(ethernetGraphicLayoutId, container);
        TextView ethernetSystemText = (TextView) root.findViewWithTag("ethernet_text");
        if (ethernetSystemText != null) {
            populateTextView(ethernetSystemText, systemLabel);
        }
        return root;
    }

    /**
     * Example: on AM40 with panelType Gen5 and board B6075 the name is
     * layout_ethernet_gen5_65_75in, which is then resolved to an id. The result is 0 if that name
     * is absent from the package.
     */
    public int getEthernetLayoutId(String panelType, BoardModel boardModel) {
        String layoutName = getEthernetLayoutName(panelType, boardModel);
        // Without the graphics package there is no layout: 0, as for an unknown board.
        if (layoutName != null && mContext != null) {
            Log.i("PanelGraphic", "Use ethernet layout with name: " + layoutName);
            return getResourceLayoutId(layoutName);
        }
        return 0;
    }

    private String getEthernetLayoutName(String panelType, BoardModel boardModel) {
        // The device model picks the branch. panelType and boardModel matter only on AM40 and
        // AM50, and an unlisted model gives null, so the caller returns 0.
        switch (SMARTBuild.MODEL) {
            case AM40:
            case AM50:
                return getAMx0EthernetLayoutName(panelType, boardModel);
            case iQH811:
                return getIQH811LayoutName();
            case iQV811:
                return "layout_ethernet_iqv811";
            case iQM995:
                return "layout_ethernet_silk_road";
            default:
                Log.w("PanelGraphic", "Unknown board model: " + SMARTBuild.MODEL);
                return null;
        }
    }

    /**
     * iQH811 devices for which isPhantomTrain() is true use the mx2 layout; all other iQH811
     * devices use the iqh811 layout.
     */
    private String getIQH811LayoutName() {
        if (SMARTBuild.isPhantomTrain()) {
            return "layout_ethernet_mx2";
        }
        return "layout_ethernet_iqh811";
    }

    private String getAMx0EthernetLayoutName(String panelType, BoardModel boardModel) {
        // Panel types are matched case-sensitively by calling equals on the literal, so a null
        // panelType raises no exception and falls through to the warning and null.
        if ("Gen5".equals(panelType)) {
            return getGen5EthernetLayoutName(boardModel);
        }
        if ("BSq".equals(panelType)) {
            return getBSqEthernetLayoutName(boardModel);
        }
        if ("MX".equals(panelType)) {
            return getMXEthernetLayoutName(boardModel);
        }
        if ("R6".equals(panelType)) {
            return getR6EthernetLayoutName(boardModel);
        }
        Log.w("PanelGraphic", "Unknown panel type: " + panelType);
        return null;
    }

    private String getGen5EthernetLayoutName(BoardModel boardModel) {
        switch (boardModel) {
            case B6055:
            case B6055_V2:
                return "layout_ethernet_gen5_55in";
            case B6065:
            case B6065_V2:
            case B6075:
                return "layout_ethernet_gen5_65_75in";
            // UNKNOWN and the BSQ models land here and still get the 55in layout, so a Gen5 panel
            // never yields a null name.
            default:
                Log.w("PanelGraphic", "Unknown gen5 board model id: " + boardModel.toInteger());
                return "layout_ethernet_gen5_55in";
        }
    }

    private String getBSqEthernetLayoutName(BoardModel boardModel) {
        switch (boardModel){
            case BSQ7075:
            case BSQ7086:
                return "layout_ethernet_bsq";
            // A non-BSQ board gets the same layout as the BSQ cases; the only difference is the
            // logged warning.
            default:
                Log.w("PanelGraphic", "Unknown bsq board model id: " + boardModel.toInteger());
                return "layout_ethernet_bsq";
        }
    }

    /**
     * MX and R6 panels each map to a single layout whatever boardModel is passed.
     */
    private String getMXEthernetLayoutName(BoardModel boardModel) {
        return "layout_ethernet_mx_65in";
    }

    private String getR6EthernetLayoutName(BoardModel boardModel) {
        return "layout_ethernet_r6_65in";
    }

    /**
     * Get resource layout ResID from the name of the layout
     * @param layoutName - layout resource file name (without ".xml" extension)
     * @return layout resource ID
     */
    private int getResourceLayoutId(String layoutName) {
        // getIdentifier looks the name up among the resource package's layouts and yields 0 when
        // the name is absent. Callers treat 0 as "no layout".
        final int layoutId = mContext.getResources().getIdentifier(
                layoutName, "layout", "com.norletor.app.PanelGraphic");
        if (layoutId == 0) {
            Log.w("PanelGraphic", "Can't find layout with name: " + layoutName);
        }
        return layoutId;
    }

    /**
     * A null text leaves the view untouched, including its typeface. The typeface is set only when
     * FontUtils supplies a non-null one.
     */
    private void populateTextView(TextView textView, String text) {
        if (text != null) {
            textView.setText(text);
            Typeface tf = FontUtils.getHandwritingTypeface();
            if (tf != null) {
                textView.setTypeface(tf);
            }
        }
    }

    private static Context getPackageContext(Context context, String packageName) {
        try {
            // Flags 0 request no special options. A missing package is logged and turned into null
            // instead of an exception, so construction still succeeds.
            return new PackageContextWrapper(context.createPackageContext(packageName, 0));
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("PanelGraphic", "Can't find resources apk package: " + packageName);
            return null;
        }
    }

    /**
     * Overrides getApplicationContext to return this wrapper rather than the wrapped context's
     * application context, so callers asking for it stay on the resource package's context.
     */
    private static class PackageContextWrapper extends ContextWrapper {
        PackageContextWrapper(Context packageContext) {
            super(packageContext);
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }
    }
}
