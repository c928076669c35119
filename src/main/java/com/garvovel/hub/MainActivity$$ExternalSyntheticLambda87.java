package com.garvovel.hub;

import android.view.View;

import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * Click listener for the sales order summary dialog. It forwards a Runnable, a flag, four strings,
 * a long, an int, a list and a button.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda87 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Runnable f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ List f$9;
    public final /* synthetic */ MaterialButton f$10;

    /**
     * The list is stored by reference, not copied, so the handler sees changes made to it before
     * the click.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda87(MainActivity mainActivity, Runnable runnable, boolean z, String str, String str2, String str3, String str4, long j, int i, List list, MaterialButton materialButton) {
        this.f$0 = mainActivity;
        this.f$1 = runnable;
        this.f$2 = z;
        this.f$3 = str;
        this.f$4 = str2;
        this.f$5 = str3;
        this.f$6 = str4;
        this.f$7 = j;
        this.f$8 = i;
        this.f$9 = list;
        this.f$10 = materialButton;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showSalesOrderSummaryDialog$129$com_garvovel_hub_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
