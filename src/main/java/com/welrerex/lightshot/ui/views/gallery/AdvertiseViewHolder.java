/*
 * RecyclerView row holder for an advertisement row. The constructor finds the NativeExpressAdView
 * with id adView2 in the inflated row and keeps it in a field.
 */
package com.welrerex.lightshot.ui.views.gallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.NativeExpressAdView;
import com.welrerex.lightshot.R;

public class AdvertiseViewHolder extends RecyclerView.ViewHolder {
    private NativeExpressAdView adView;

    public AdvertiseViewHolder(View itemView) {
        super(itemView);
        adView = itemView.findViewById(R.id.adView2);
    }

    public void bindView() {
    }
}
