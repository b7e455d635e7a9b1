/*
 * Tests the full player screen, ExpandedPlayerActivity, as reached from home tiles, from a
 * full-player home page and from the videos tab. It covers playback that survives leaving and
 * recreation, transport and speed controls, share and contact intents, ratings kept on the server,
 * station favourites, playlist posts, video next and previous, downloads, reminders and three
 * kinds of preroll. Tests that need other data copy it with
 * StationServerSupport.dataWithClientFeatures, edit the copy and serve it before the client loads.
 * findText and tap are public and static and are used by other test classes as well. Teardown also
 * clears the played show and the static instances of ShowsDownloadManager and RemindersManager by
 * reflection.
 */
package com.sollavo.v2.activities;

import static com.sollavo.v2.activities.MainScreenTest.nextScreen;
import static com.sollavo.testing.StationServerSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.testing.RealTimeAudioTrack;
import com.sollavo.testing.ServiceDriver;
import com.sollavo.testing.StationServerSupport;
import com.sollavo.v2.fragments.HomeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class FullPlayerTest {

    private final ServiceDriver driver = new ServiceDriver();
    private TabsBaseActivity main;
    /** The full player that a home tile opened. */
    private ActivityController<ExpandedPlayerActivity> playerScreen;

    @After
    public void tearDown() {
        driver.destroy();
        PlaybackServiceHelper.setLastAction(null);
        PlaybackDataStore.getInstance().setPlayedShow(null);
        StationServerSupport.stop();
        // These singletons are static, so they are nulled to keep one test's downloads and
        // reminders out of the next.
        ReflectionHelpers.setStaticField(com.sollavo.core.clients.ShowsDownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(com.sollavo.core.clients.RemindersManager.class, "instance", null);
    }

    /** The main screen of the first station, on its home tab with its feed. */
    private HomeFragment openHome() throws Exception {
        // Builds a new main screen on each call and waits until the home tab shows its Listen
        // Again tile.
        driver.loadClient();
        driver.bind();
        main = driver.open(TabsBaseActivity.class, new Intent()).get();
        await(() -> home() != null && home().getView() != null && findText(home().getView(), "Listen Again") != null);
        // Drops the intent started while opening, so the caller's next nextScreen returns the one
        // its tap starts.
        nextScreen(main);
        return home();
    }

    private HomeFragment home() {
        // Position 0 must be the home tab; any other fragment there fails the cast.
        return (HomeFragment) main.getTabsMenuAdapter().getActuallyVisibleFragment(0);
    }

    /** The full player opened by a tap on the home tile of that title. */
    private ExpandedPlayerActivity openPlayerFromTile(String title) throws Exception {
        // Each call opens a fresh main screen through openHome and keeps it in main.
        tap(findText(openHome().getView(), title));
        Intent intent = nextScreen(main);
        assertEquals(ExpandedPlayerActivity.class.getName(), intent.getComponent().getClassName());
        playerScreen = driver.open(ExpandedPlayerActivity.class, intent);
        return playerScreen.get();
    }

    /**
     * Depth-first search that returns the first shown TextView whose characters equal text, or
     * null; contentEquals also matches styled text, and isShown needs the view and all its
     * ancestors visible.
     */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return (TextView) view;
        }
        // The instanceof check in the loop condition ends the recursion at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void tap(View view) {
        // Climbs to the nearest ancestor with a click listener, since a tile's label is often not
        // the clickable view; with none, the climb leaves the view tree and fails.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @Test
    public void aShowTappedOnHomeOpensThePlayerAndPlays_leavingKeepsItPlaying() throws Exception {
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        // awaitPlaying is given the end of the expected stream path.
        driver.awaitPlaying("/audio/show-101.wav");

        player.onBackPressed();
        // The player is taken through its lifecycle to destroy; playback must go on and the mini
        // player on the main screen must show the show.
        playerScreen.pause().stop().destroy();
        assertTrue(player.isFinishing());
        driver.awaitPlaying("/audio/show-101.wav");
        TextView title = main.getMiniPlayerView().findViewById(com.nobexinc.v2.rc.R.id.mini_player_title);
        driver.await(() -> title.getText().toString().equals("Morning Drive"));
    }

    @Test
    public void theWebPageScreenOpensItsUrlWithItsTitle() {
        // The three false flags are passed as they stand; the test only checks the toolbar title
        // and the URL the shadow WebView last loaded.
        WebActivity web = driver.open(WebActivity.class, WebActivity.getWebActivityIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), "http://localhost:18080/app-config", "Sponsor", false, false, false)).get();
        assertEquals("Sponsor", ((TextView) web.findViewById(com.nobexinc.v2.rc.R.id.toolbar_title)).getText().toString());
        assertEquals("http://localhost:18080/app-config",
                shadowOf((android.webkit.WebView) web.findViewById(com.nobexinc.v2.rc.R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void theMainScreenClosesAStaleFullPlayer() throws Exception {
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        main.onNewIntent(new Intent());
        // Skips started intents until one carries CLOSE_OPENED_KEY set to true.
        Intent close = shadowOf(main).getNextStartedActivity();
        while (close != null && !close.getBooleanExtra(ExpandedPlayerActivity.CLOSE_OPENED_KEY, false)) {
            close = shadowOf(main).getNextStartedActivity();
        }
        // If the new intent started none, a fresh main screen is opened and its first started
        // intent is used.
        if (close == null) {
            main = driver.open(TabsBaseActivity.class, new Intent()).get();
            close = shadowOf(main).getNextStartedActivity();
        }
        // Delivering that intent to the open player must finish it.
        playerScreen.newIntent(close);
        assertTrue(player.isFinishing());
    }

    /** Picks the item of that title from the player's more-actions sheet. */
    private void moreAction(ExpandedPlayerActivity player, String title) throws Exception {
        player.findViewById(com.nobexinc.v2.rc.R.id.moreActions).performClick();
        // The sheet is a dialog fragment added on the app's own threads, so the test waits for its
        // tag.
        driver.await(() -> player.getSupportFragmentManager().findFragmentByTag("actions_dialog") != null);
        androidx.appcompat.app.AlertDialog sheet = (androidx.appcompat.app.AlertDialog)
                ((androidx.fragment.app.DialogFragment) player.getSupportFragmentManager().findFragmentByTag("actions_dialog")).getDialog();
        android.widget.ListView items = sheet.getListView();
        // Clicks the first item whose text matches and returns; with no match, an AssertionError
        // carrying the title fails the test.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.contentEquals((CharSequence) items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void transportPlaysPausesMovesThirtySecondsAndSetsTheSpeed() throws Exception {
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        driver.awaitPlaying("/audio/show-101.wav");
        View bar = player.findViewById(com.nobexinc.v2.rc.R.id.player_container);
        // The play control toggles: the first click pauses and the second resumes.
        bar.findViewById(com.nobexinc.v2.rc.R.id.mini_player_play).performClick();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);
        bar.findViewById(com.nobexinc.v2.rc.R.id.mini_player_play).performClick();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PLAYING);

        // For example at 5 000: forward must reach 35 000 or more, and back must then fall below
        // 20 000.
        int at = PlaybackServiceHelper.getPosition();
        bar.findViewById(com.nobexinc.v2.rc.R.id.mini_player_forward30).performClick();
        driver.await(() -> PlaybackServiceHelper.getPosition() >= at + 30_000);
        bar.findViewById(com.nobexinc.v2.rc.R.id.mini_player_back30).performClick();
        driver.await(() -> PlaybackServiceHelper.getPosition() < at + 15_000);

        moreAction(player, "Speed");
        driver.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.nobexinc.v2.rc.R.id.speed_list) != null);
        android.widget.ListView speeds = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.nobexinc.v2.rc.R.id.speed_list);
        // The sixth row, which the next check expects to set the speed to 1.5.
        speeds.performItemClick(null, 5, 5);
        // Reaches the ExoPlayer instance through the private fields playerWrapper and _player; it
        // is read once, so a player replaced later would not be seen.
        Object exo = ReflectionHelpers.getField(ReflectionHelpers.getField(PlaybackService.getInstance(), "playerWrapper"), "_player");
        driver.await(() -> ((com.google.android.exoplayer2.Player) exo).getPlaybackParameters().speed == 1.5f);
    }

    @Test
    public void thePlayerSurvivesRecreationAndResumesThePlayedShow() throws Exception {
        openPlayerFromTile("Listen Again");
        driver.awaitPlaying("/audio/show-101.wav");
        // recreate gives a controller for a new activity instance, so the old reference is not
        // used after it.
        ActivityController<?> controller = playerScreen.recreate();
        ExpandedPlayerActivity player = (ExpandedPlayerActivity) controller.get();
        driver.awaitPlaying("/audio/show-101.wav");
        driver.await(() -> findText(player.getWindow().getDecorView(), "Morning Drive") != null);
    }

    @Test
    public void shareAndContactTheShow() throws Exception {
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        driver.awaitPlaying("/audio/show-101.wav");
        moreAction(player, "Share");
        Intent chooser = nextScreen(player);
        // Skips started intents until the chooser; if none comes, chooser is null and the next
        // line fails.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = nextScreen(player);
        }
        // The real share intent rides inside the chooser and carries the show name as text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Morning Drive", share.getStringExtra(Intent.EXTRA_TEXT));

        // Registers a handler for the show's mailto address so the contact action finds an app to
        // start.
        Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:drive@example.com"));
        android.content.pm.ResolveInfo mailApp = new android.content.pm.ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        moreAction(player, "Contact the show");
        Intent contact = nextScreen(player);
        // The contact intent must carry the same mailto data and the show name as subject.
        assertEquals(mail.getData(), contact.getData());
        assertEquals("Morning Drive", contact.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void likeAndDislikeTheShow_theServerKeepsTheRating() throws Exception {
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        driver.awaitPlaying("/audio/show-101.wav");
        View like = player.findViewById(com.nobexinc.v2.rc.R.id.likeAction);
        View dislike = player.findViewById(com.nobexinc.v2.rc.R.id.dislikeAction);
        like.performClick();
        driver.await(like::isSelected);
        Object show = player.getIntent().getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY);
        // The server keeps ratings under "ShowModel-" plus the hash code of the show extra, and
        // its answer must contain "LIKE".
        assertTrue(new String(StationServerSupport.fetch("ratings?id=ShowModel-" + show.hashCode())).contains("\"LIKE\""));

        dislike.performClick();
        // Dislike must select itself and clear like.
        driver.await(() -> dislike.isSelected() && !like.isSelected());
    }

    /** The launch with a FULLPLAYERHOME page for the first station, in the full radio app when asked, up to the player it opens as home. */
    private ExpandedPlayerActivity openPlayerAsHome(boolean fullRadioApp) throws Exception {
        // Replacing "" with "" leaves the text as it was, so this is a plain copy of the data.
        java.nio.file.Path data = StationServerSupport.dataWithClientFeatures("", "");
        // Puts a fullplayerhome side page first in the first station's pages array.
        replace(data.resolve("station-1001.json"), "\"pages\": [",
                "\"pages\": [{\"type\": \"fullplayerhome\", \"title\": \"Player\", \"source\": \"\", \"isSidePage\": true, \"params\": {}},");
        replace(data.resolve("app-config.json"), "\"isFullRadioApp\": false", "\"isFullRadioApp\": " + fullRadioApp);
        StationServerSupport.serve(data);
        driver.loadClient();
        driver.bind();
        // The splash screen starts with no intent, and its first started screen is the main
        // screen.
        SplashActivity splash = driver.open(SplashActivity.class, null).get();
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        main = driver.open(TabsBaseActivity.class, nextScreen(splash)).get();
        Intent home = nextScreen(main);
        // The main screen finishes and hands over to the player, marked with AS_HOME_KEY.
        assertTrue(main.isFinishing());
        assertTrue(home.getBooleanExtra(ExpandedPlayerActivity.AS_HOME_KEY, false));
        return driver.open(ExpandedPlayerActivity.class, home).get();
    }

    private static void replace(java.nio.file.Path file, String text, String replacement) throws Exception {
        // Replaces every occurrence and rewrites the file in UTF-8; text that is not found leaves
        // the content unchanged.
        java.nio.file.Files.write(file, new String(java.nio.file.Files.readAllBytes(file), "UTF-8").replace(text, replacement).getBytes("UTF-8"));
    }

    @Test
    public void aFullPlayerHomePageMakesThePlayerTheHome_itsHomeButtonOpensTheDrawer() throws Exception {
        ExpandedPlayerActivity player = openPlayerAsHome(false);
        androidx.drawerlayout.widget.DrawerLayout drawer = player.findViewById(com.nobexinc.v2.rc.R.id.drawer_layout);
        // The drawer is unlocked on the app's own threads before the home button can open it.
        driver.await(() -> drawer.getDrawerLockMode(androidx.core.view.GravityCompat.START) == androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED);
        shadowOf(player).clickMenuItem(android.R.id.home);
        View decor = player.getWindow().getDecorView();
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Each poll draws the whole window into an off-screen ARGB_8888 bitmap of the same size
        // before checking, so drawing passes run while the drawer opens.
        driver.await(() -> {
            decor.draw(frame);
            return drawer.isDrawerOpen(androidx.core.view.GravityCompat.START);
        });
        assertTrue(!player.isFinishing());
    }

    @Test
    public void inTheFullRadioAppThePlayerAddsTheStationToFavourites_andRemovesItAgain() throws Exception {
        ExpandedPlayerActivity player = openPlayerAsHome(true);
        View add = player.findViewById(com.nobexinc.v2.rc.R.id.favoriteStationActions);
        // The favourite button shows only in the full radio app, once set up.
        driver.await(add::isShown);
        add.performClick();
        assertTrue(add.isSelected());
        // Each click toggles both the button's selected state and the station's entry in
        // PreferenceSettings favourites.
        assertTrue(com.sollavo.v2.common.PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));
        add.performClick();
        assertTrue(!add.isSelected());
        assertTrue(!com.sollavo.v2.common.PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel()));
    }

    // Jobs 8 and 10: the playlist sheet and the video player.

    @Test
    public void thePlaylistSheetPlaysAFreePost_aPremiumPostAsksToSubscribe() throws Exception {
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        driver.awaitPlaying("/audio/show-101.wav");
        View list = player.findViewById(com.nobexinc.v2.rc.R.id.player_items_list);
        player.findViewById(com.nobexinc.v2.rc.R.id.playlist).performClick();
        // The playlist fills on the app's own threads before an item can be tapped.
        driver.await(() -> findText(list, "Local Heroes") != null);
        tap(findText(list, "Local Heroes"));
        // A free post starts its own audio at once.
        driver.awaitPlaying("/audio/show-203.wav");

        player.findViewById(com.nobexinc.v2.rc.R.id.playlist).performClick();
        driver.await(() -> findText(list, "Studio Secrets") != null);
        tap(findText(list, "Studio Secrets"));
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A premium post shows a subscribe message instead, and the free post keeps playing.
        assertEquals("Subscribe to listen to this show.", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        driver.awaitPlaying("/audio/show-203.wav");
    }

    /** The id of the video that the full player's YouTube player has loaded. */
    private static String loadedVideo(ExpandedPlayerActivity player) {
        // Reads private fields by name through the view model and its repository; renaming any of
        // them breaks this helper.
        Object repository = ReflectionHelpers.getField(ReflectionHelpers.getField(player, "expandedViewModel"), "playerRepository");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(repository, "mYouTubePlayer"), "video");
    }

    @Test
    public void aVideoPlays_nextAndPreviousWalkTheVideos_anErrorOpensItsWebPage() throws Exception {
        // The package is registered as installed before the client loads and the screen opens.
        android.content.pm.PackageInfo youTube = new android.content.pm.PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youTube);
        driver.loadClient();
        driver.bind();
        // SELECTED_TAB_KEY opens the main screen on the videos tab, expected at fragment index 2.
        main = driver.open(TabsBaseActivity.class, new Intent().putExtra(TabsBaseActivity.SELECTED_TAB_KEY, "videos")).get();
        await(() -> MainScreenTest.tabs(main).size() > 0);
        android.widget.ListView videos = main.getTabsMenuAdapter().getActuallyVisibleFragment(2).getView().findViewById(com.nobexinc.v2.rc.R.id.page_list);
        await(() -> videos.getAdapter() != null && videos.getAdapter().getCount() == 4);
        // The third of four rows, whose video the next wait expects.
        videos.performItemClick(null, 2, 2);
        ExpandedPlayerActivity player = driver.open(ExpandedPlayerActivity.class, nextScreen(main)).get();
        driver.await(() -> player.isPlaying() && "studioJam01".equals(loadedVideo(player)));
        // The videos posts must be loaded before next and previous can walk them.
        driver.await(() -> SollavoDataStore.getInstance().getPosts(com.sollavo.core.models.PostsModel.Type.VIDEOS, "null", false) != null);

        View bar = player.findViewById(com.nobexinc.v2.rc.R.id.player_container);
        bar.findViewById(com.nobexinc.v2.rc.R.id.mini_player_next).performClick();
        driver.await(() -> player.isPlaying() && "studioJam02".equals(loadedVideo(player)));
        bar.findViewById(com.nobexinc.v2.rc.R.id.mini_player_previous).performClick();
        driver.await(() -> player.isPlaying() && "studioJam01".equals(loadedVideo(player)));
        // The post before it has an id the player cannot play.
        bar.findViewById(com.nobexinc.v2.rc.R.id.mini_player_previous).performClick();
        // That post's id cannot be played, so the player finishes and opens its watch page in
        // WebActivity.
        driver.await(player::isFinishing);
        Intent web = nextScreen(player);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=def456", web.getStringExtra("com.sollavo.kiss.WebActivity.WEB_URL_KEY"));
    }

    @Test
    public void downloadTheShowWithProgress_playItFromTheFile_removeIt() throws Exception {
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        driver.awaitPlaying("/audio/show-101.wav");
        List<Integer> states = new ArrayList<>();
        // Every posted download state is recorded; the test waits for 2 and then checks that 1
        // came as well, printing the list on failure.
        player.getExpandedViewModel().getDownloadStateLiveData().observeForever(states::add);
        moreAction(player, "Download");
        driver.await(() -> states.contains(2));
        assertTrue(states.toString(), states.contains(1));

        player.findViewById(com.nobexinc.v2.rc.R.id.player_container).findViewById(com.nobexinc.v2.rc.R.id.mini_player_play).performClick();
        driver.await(() -> PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED);
        // Playback is paused and the player destroyed before the tile is tapped again on the same
        // main screen.
        playerScreen.pause().stop().destroy();
        tap(findText(home().getView(), "Listen Again"));
        ExpandedPlayerActivity again = driver.open(ExpandedPlayerActivity.class, nextScreen(main)).get();
        // The downloaded file's path comes from ShowsDownloadManager for the show the new player
        // was opened with, and playback must now come from it.
        java.io.File file = new java.io.File(com.sollavo.core.clients.ShowsDownloadManager.getInstance(again)
                .getLocalURI(again.getIntent().getParcelableExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY)));
        driver.awaitPlaying(file.getPath());

        moreAction(again, "Remove download");
        // Removing the download deletes the file and stops playback.
        driver.await(() -> !file.exists() && !PlaybackServiceHelper.isPlaying());
    }

    @Test
    public void setAndRemoveAReminderForALiveShowFromTheSchedule() throws Exception {
        ExpandedPlayerActivity player = openPlayerFromTile("Stream");
        driver.awaitPlaying("/stations/1001/live.wav");
        // The private schedule of RemindersManager must be loaded before a reminder can be set.
        driver.await(() -> ReflectionHelpers.getField(com.sollavo.core.clients.RemindersManager.getInstance(), "schedule") != null);
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) player.getSystemService(android.content.Context.ALARM_SERVICE));
        moreAction(player, "Reminder");
        confirm("Remind you when this show starts?");
        // The scheduled alarm's operation is kept, and picking Reminder again must cancel it.
        android.app.PendingIntent reminder = alarms.peekNextScheduledAlarm().operation;
        moreAction(player, "Reminder");
        confirm("Stop reminding you of this show?");
        assertTrue(shadowOf(reminder).isCanceled());
    }

    /**
     * Unlike the sheet helpers, the first wait does not require the dialog to be showing, only
     * that it contains the message.
     */
    private void confirm(String message) throws Exception {
        driver.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        driver.await(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** The server from now on waits for prerolls and answers every play of the first station with this one. */
    private void servePreroll(String preroll) throws Exception {
        // Edits the opening of the first station's preroll object: "preroll": { becomes "preroll":
        // followed by the given object, then "stock": {, so the old preroll fields end up under
        // stock.
        java.nio.file.Path data = StationServerSupport.dataWithClientFeatures("\"shouldWaitForPreRoll\": false", "\"shouldWaitForPreRoll\": true");
        replace(data.resolve("station-1001.json"), "\"preroll\": {", "\"preroll\": " + preroll + ", \"stock\": {");
        StationServerSupport.serve(data);
    }

    @Test
    public void anAudioPrerollPlaysBeforeTheShow() throws Exception {
        servePreroll("{\"audioUrl\": \"{base}/audio/preroll.wav?seconds=2\"}");
        openPlayerFromTile("Listen Again");
        // The preroll must play first and the show after it.
        driver.awaitPlaying("/audio/preroll.wav");
        driver.awaitPlaying("/audio/show-101.wav");
    }

    @Test
    public void anImagePrerollOpensItsScreenForItsDuration() throws Exception {
        servePreroll("{\"audioUrl\": \"{base}/audio/preroll.wav?seconds=2\", \"imageUrl\": \"{base}/images/ad.png\", "
                + "\"clickUrl\": \"https://example.com/ad\", \"duration\": 2}");
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        driver.await(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent ad = nextScreen(player);
        assertEquals(PrerollImageActivity.class.getName(), ad.getComponent().getClassName());
        // Uptime is read before the screen opens; the screen must stay open at least 2 000 ms, the
        // duration given in the preroll.
        long shown = android.os.SystemClock.uptimeMillis();
        PrerollImageActivity screen = driver.open(PrerollImageActivity.class, ad).get();
        driver.await(screen::isFinishing);
        assertTrue(android.os.SystemClock.uptimeMillis() - shown >= 2000);
        driver.awaitPlaying("/audio/show-101.wav");
    }

    @Test
    public void anIframePrerollShowsAndThenTheShowPlays() throws Exception {
        servePreroll("{\"iFrameUrl\": \"https://example.com/ad\", \"duration\": 2}");
        ExpandedPlayerActivity player = openPlayerFromTile("Listen Again");
        driver.await(() -> player.getPrerollAdView() != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Concatenating "" turns a null stream field into "null", so contains never throws; the
        // show must not be streaming while the ad dialog shows.
        assertTrue(dialog.isShowing() && !(ReflectionHelpers.getField(PlaybackService.getInstance(), "currentStreamUrl") + "").contains("show-101"));
        assertEquals("https://example.com/ad", shadowOf(player.getPrerollAdView()).getLastLoadedUrl());
        driver.awaitPlaying("/audio/show-101.wav");
        // Once the show plays, the ad dialog must have closed.
        assertTrue(!dialog.isShowing());
    }
}
