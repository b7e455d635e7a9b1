/*
 * Runnable that calls zzp on the zzev reached through zzay and sets its zzdo to zzo.zzaq. It then
 * passes the stored int to each zzp listener's zzb, calls zzn, and passes zzdl to access$5000.
 */
package com.google.android.gms.cast;

final class zzax implements Runnable {
    private final /* synthetic */ zzay zzet;
    private final /* synthetic */ int zzeu;

    zzax(zzay zzay, int i) {
        this.zzet = zzay;
        this.zzeu = i;
    }

    public final void run() {
        this.zzet.zzev.zzp();
        this.zzet.zzev.zzdo = zzo.zzaq;
        for (zzp listener : this.zzet.zzev.zzeh) {
            listener.zzb(this.zzeu);
        }
        this.zzet.zzev.zzn();
        zzak.access$5000(this.zzet.zzev, this.zzet.zzev.zzdl);
    }
}
