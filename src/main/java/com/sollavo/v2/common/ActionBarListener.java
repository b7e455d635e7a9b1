/*
 * Handles taps on the player's action bar for the current show or song: Share sends their text
 * through the system chooser, GetInTouch passes the show to the hosting DrawerBaseActivity, and
 * Download hands the show to ShowsDownloadManager.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.Intent;

import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.activities.DrawerBaseActivity;
import com.sollavo.v2.view.KissActionBar;

/**
 * The actions on the played show or song: share it, contact the show, download the show.
 */
public class ActionBarListener {

    private final Context context;
    private ShowModel show;
    private SongModel song;

    public ActionBarListener(Context context) {
        this.context = context;
    }

    public ShowModel getShow() {
        return show;
    }

    public void setShow(ShowModel show) {
        this.show = show;
        // A new show clears the song, so Share never pairs the new show with the previous show's
        // song.
        song = null;
    }

    public void setSong(SongModel song) {
        this.song = song;
    }

    public void onActionTapped(KissActionBar.ActionBarItemType type, Object arg) {
        switch (type) {
            case Share:
                // The song wins when set, as "title - artist", else the show's name is used; with
                // neither, an empty text is shared.
                String text = song != null ? song.getTitle() + " - " + song.getArtist() : show != null ? show.getName() : "";
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(share, null));
                break;
            case GetInTouch:
                ((DrawerBaseActivity) context).onPlayerContactTapped(show);
                break;
            case Download:
                ShowsDownloadManager.getInstance(context).download(show);
                break;
        }
    }
}
