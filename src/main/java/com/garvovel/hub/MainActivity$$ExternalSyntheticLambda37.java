package com.garvovel.hub;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.garvovel.hub.model.DeliveryDto;

/**
 * Click listener for the failed-delivery report. It forwards four radio buttons, the text field,
 * two dialogs, the delivery and the progress bar to the handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda37 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ RadioButton f$1;
    public final /* synthetic */ RadioButton f$2;
    public final /* synthetic */ RadioButton f$3;
    public final /* synthetic */ RadioButton f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ AlertDialog f$6;
    public final /* synthetic */ DeliveryDto f$7;
    public final /* synthetic */ AlertDialog f$8;
    public final /* synthetic */ ProgressBar f$9;

    /**
     * The four RadioButton parameters share one type, as do the two AlertDialog parameters, so
     * only their order separates them. That order must stay aligned with the handler's parameter
     * order.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda37(MainActivity mainActivity, RadioButton radioButton, RadioButton radioButton2, RadioButton radioButton3, RadioButton radioButton4, EditText editText, AlertDialog alertDialog, DeliveryDto deliveryDto, AlertDialog alertDialog2, ProgressBar progressBar) {
        this.f$0 = mainActivity;
        this.f$1 = radioButton;
        this.f$2 = radioButton2;
        this.f$3 = radioButton3;
        this.f$4 = radioButton4;
        this.f$5 = editText;
        this.f$6 = alertDialog;
        this.f$7 = deliveryDto;
        this.f$8 = alertDialog2;
        this.f$9 = progressBar;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showReportDeliveryFailedDialog$167$com_garvovel_hub_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}
