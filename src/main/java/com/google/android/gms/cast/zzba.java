/*
 * Runnable that reports the stored int result to the zzp listeners of the zzev reached through
 * zzay.
 */
package com.google.android.gms.cast;

final class zzba implements Runnable {
    private final /* synthetic */ zzay zzet;
    private final /* synthetic */ int zzeu;

    zzba(zzay zzay, int i) {
        this.zzet = zzay;
        this.zzeu = i;
    }

    public final void run() {
        // Zero sets zzdo to zzo.zzar, calls access$4900 and access$4000 with true, and notifies
        // onConnected. Any other value sets zzo.zzaq, passes the value to zza, and calls zzn.
        if (this.zzeu == 0) {
            this.zzet.zzev.zzdo = zzo.zzar;
            zzak.access$4900(this.zzet.zzev, true);
            zzak.access$4000(this.zzet.zzev, true);
            for (zzp listener : this.zzet.zzev.zzeh) {
                listener.onConnected();
            }
            return;
        }
        this.zzet.zzev.zzdo = zzo.zzaq;
        for (zzp listener : this.zzet.zzev.zzeh) {
            listener.zza(this.zzeu);
        }
        this.zzet.zzev.zzn();
    }
}
