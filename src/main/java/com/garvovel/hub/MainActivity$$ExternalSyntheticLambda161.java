package com.garvovel.hub;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.garvovel.hub.model.DeliveryDto;

/**
 * Click listener for the delivery detail dialog. It forwards the delivery, dialog, progress bar
 * and button, in constructor order, with the clicked view.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda161 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ DeliveryDto f$1;
    public final /* synthetic */ AlertDialog f$2;
    public final /* synthetic */ ProgressBar f$3;
    public final /* synthetic */ Button f$4;

    /**
     * The delivery is held by reference, not copied, so the handler sees any changes made to it
     * before the click.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda161(MainActivity mainActivity, DeliveryDto deliveryDto, AlertDialog alertDialog, ProgressBar progressBar, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = deliveryDto;
        this.f$2 = alertDialog;
        this.f$3 = progressBar;
        this.f$4 = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showDeliveryDetailDialog$164$com_garvovel_hub_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
