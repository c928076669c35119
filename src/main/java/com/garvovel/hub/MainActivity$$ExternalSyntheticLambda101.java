package com.garvovel.hub;

import android.content.DialogInterface;

import com.garvovel.hub.model.PaymentType;

/**
 * Dialog click listener that passes the activity's payment type and three strings to the
 * confirm-payment handler. They go unchanged and in constructor order, followed by the dialog and
 * the clicked button index.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda101 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ PaymentType f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda101(MainActivity mainActivity, PaymentType paymentType, String str, String str2, String str3) {
        this.f$0 = mainActivity;
        this.f$1 = paymentType;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$showConfirmPaymentDialog$168$com_garvovel_hub_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, dialogInterface, i);
    }
}
