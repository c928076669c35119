package com.garvovel.hub;

/**
 * Runnable for the dashboard KPI counter update. The ints, strings and long are fixed when it is
 * built, not read when it runs.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda154 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ int f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda154(MainActivity mainActivity, int i, int i2, String str, long j, String str2, int i3) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = str;
        this.f$4 = j;
        this.f$5 = str2;
        this.f$6 = i3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$updateDashboardKpiCounters$144$com_garvovel_hub_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
