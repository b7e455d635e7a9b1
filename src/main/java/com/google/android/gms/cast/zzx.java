/*
 * Runnable that logs whether the service's zzcj flag is set. If the flag is still false, it
 * reports that through zze and stops the service with stopSelf.
 */
package com.google.android.gms.cast;

final class zzx implements Runnable {
    private final /* synthetic */ CastRemoteDisplayLocalService zzco;

    zzx(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.zzco = castRemoteDisplayLocalService;
    }

    public final void run() {
        CastRemoteDisplayLocalService castRemoteDisplayLocalService = this.zzco;
        boolean serviceStarted = this.zzco.zzcj;
        // The 59 passed to StringBuilder is only the starting capacity, and the builder grows if
        // the appended text is longer.
        CastRemoteDisplayLocalService.access$4400(castRemoteDisplayLocalService, new StringBuilder(59).append("onCreate after delay. The local service been started: ").append(serviceStarted).toString());
        if (!this.zzco.zzcj) {
            this.zzco.zze("The local service has not been been started, stopping it");
            this.zzco.stopSelf();
        }
    }
}
