/*
 * Binds an apps item to a fixed row of four icon-with-label slots. Each bind fills slots in list
 * order and clears the slots left over.
 */
package com.belvonex.controlcenter.service.holders;

import android.view.View;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.service.panel.AdapterCallbacks;
import com.belvonex.controlcenter.service.panel.AppsItem;
import com.belvonex.controlcenter.service.data.AppInfo;
import com.belvonex.controlcenter.views.ImageViewWithText;

import java.util.ArrayList;

public class AppsViewHolder extends BaseViewHolder<AppsItem> {

    private final ImageViewWithText[] appViews;

    public AppsViewHolder(AdapterCallbacks callbacks, View itemView) {
        super(callbacks, itemView);

        appViews = new ImageViewWithText[] {
                findView(R.id.vh_left_app_1),
                findView(R.id.vh_left_app_2),
                findView(R.id.vh_left_app_3),
                findView(R.id.vh_left_app_4),
        };
    }

    @Override
    public void bind(AppsItem listItem) {
        ArrayList<AppInfo> apps = listItem.getApps();
        // The slot count is fixed at four, so apps past the fourth are never shown; with six apps,
        // indices 4 and 5 are ignored.
        for (int i = 0; i < appViews.length; i++) {
            ImageViewWithText appView = appViews[i];
            if (i < apps.size()) {
                appView.setImageText(apps.get(i).label);
                appView.setImageDrawable(apps.get(i).icon);
            } else {
                // The text and image are cleared explicitly because a recycled holder would
                // otherwise keep showing the app from its previous bind.
                appView.setImageText(null);
                appView.setImageDrawable(null);
            }
        }
    }
}
