/*
 * Runnable that, when run, passes the zzev reached through zzay and the stored internal zzb object
 * to zzak.access$4700.
 */
package com.google.android.gms.cast;

final class zzbe implements Runnable {
    private final /* synthetic */ zzay zzet;
    private final /* synthetic */ com.google.android.gms.cast.internal.zzb zzex;

    zzbe(zzay zzay, com.google.android.gms.cast.internal.zzb zzb) {
        this.zzet = zzay;
        this.zzex = zzb;
    }

    public final void run() {
        zzak.access$4700(this.zzet.zzev, this.zzex);
    }
}
