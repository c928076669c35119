package com.garvovel.hub;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.garvovel.hub.model.PriceStrataDto;

/**
 * Click listener for the strata approval request dialog. It passes three text fields, the spinner,
 * the strata array, the button, the dialog and the clicked view to the handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda123 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ PriceStrataDto[] f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ MaterialButton f$6;
    public final /* synthetic */ AlertDialog f$7;

    /**
     * The three EditText arguments share one type, so only their position tells them apart.
     * Swapping two still compiles but wires the wrong fields.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda123(MainActivity mainActivity, EditText editText, Spinner spinner, EditText editText2, PriceStrataDto[] priceStrataDtoArr, EditText editText3, MaterialButton materialButton, AlertDialog alertDialog) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = spinner;
        this.f$3 = editText2;
        this.f$4 = priceStrataDtoArr;
        this.f$5 = editText3;
        this.f$6 = materialButton;
        this.f$7 = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showStrataApprovalRequestDialog$178$com_garvovel_hub_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, view);
    }
}
