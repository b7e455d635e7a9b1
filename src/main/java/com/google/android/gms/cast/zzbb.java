/*
 * Runnable that, when run, passes the zzev reached through zzay and the stored internal zzu object
 * to zzak.access$4800.
 */
package com.google.android.gms.cast;

final class zzbb implements Runnable {
    private final /* synthetic */ zzay zzet;
    private final /* synthetic */ com.google.android.gms.cast.internal.zzu zzew;

    zzbb(zzay zzay, com.google.android.gms.cast.internal.zzu zzu) {
        this.zzet = zzay;
        this.zzew = zzu;
    }

    public final void run() {
        zzak.access$4800(this.zzet.zzev, this.zzew);
    }
}
