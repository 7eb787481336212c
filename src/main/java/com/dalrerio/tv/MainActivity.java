/*
 * Runs the whole live TV screen. It has a header, a player area and, below it, either a home
 * browser or a two-hour channel guide. The player area shows the selected channel's current
 * broadcast through BufferedVideoView, using streams resolved by DirectStreams, or through an
 * embedded YouTube page in a WebView. A once-per-second ticker calls update(), which finds the
 * selected channel's slot at the network clock's time, refreshes the text, loads a new broadcast
 * when its identity changes and starts throttled lineup fetches through syncNetwork(). Background
 * work runs on small executors and posts its results back through handler; the generation counter
 * and snapshot comparisons throw away results made stale by a newer tune, page change or pause.
 * Selection, language, category, page cursor and view mode are saved in the activity's preferences
 * so a restart can bring back the last channel and screen, and the dialog editors near the end
 * change the local ChannelStore lineup and then retune.
 */
package com.dalrerio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    private static final int BG = Color.rgb(8, 10, 27);
    private static final int SURFACE = Color.rgb(17, 22, 46);
    private static final int CELL = Color.rgb(28, 36, 64);
    private static final int INK = Color.rgb(247, 246, 255);
    private static final int MUTED = Color.rgb(181, 183, 206);
    private static final int ACCENT = Color.rgb(161, 122, 255);
    private static final int OUTLINE = Color.rgb(58, 65, 97);

    /**
     * Every delayed or cross-thread UI step goes through this main-looper handler: worker results,
     * playback retries, the ticker and the banner timeout. That lets onDestroy cancel all of them
     * at once with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Three threads are shared by stream resolution, lineup fetches, home channel fetches and
     * YouTube searches. Tasks are never cancelled one by one, so each result posted back checks
     * destruction, language, generation or other snapshots before it touches state.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * A single thread with a four-slot queue and discard-oldest policy. During fast surfing, a
     * fifth waiting hint evicts the oldest queued one instead of being rejected. At most one
     * refill request runs and four wait, and the most recent channels are the ones kept.
     */
    private final ExecutorService refillHints = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Channel last sent to requestRefill and the elapsed-realtime moment it was sent; together
     * they suppress repeat off-air hints for the same channel inside five seconds.
     */
    private String refillHintChannel = "";
    private long refillHintAt;
    /**
     * True only between onResume and onPause. The ticker, playback callbacks, the recovery retry
     * and rememberChannel check it so nothing retunes or saves while the activity is in the
     * background.
     */
    private boolean active;
    private boolean busy;
    private boolean fullScreen;
    /**
     * Starts true and only becomes false when constructing DirectStreams throws; after that,
     * non-advertisement videos play through the WebView page built in load().
     */
    private boolean directPlayback = true;
    /**
     * update() rebuilds the guide only when the current epoch minute differs from this value; -1
     * matches no minute reached by now(), so the first synchronized update always renders.
     */
    private long lastGuideMinute = -1L;
    /**
     * Playback token. Each tune, focus change, retry, page change and pause increments it, and
     * asynchronous stream results and delayed retries compare the value they captured with it, so
     * work for an older selection is dropped instead of replacing what is on screen.
     */
    private long generation;
    private PublishedNetwork network;
    private MetadataProxy metadataProxy;
    private PlaybackRelay playbackRelay;
    private boolean networkBusy;
    /**
     * The start value is very negative, but elapsedRealtime() minus it still fits in a long. With
     * Long.MIN_VALUE the subtraction would wrap to a negative number. So the first unforced
     * syncNetwork always passes the throttle.
     */
    private long lastNetworkFetch = -4611686018427387904L;
    private String networkLanguage = "en";
    private String networkCategory = "";
    /**
     * Offset of the first channel on the current lineup page; surf() and manage() step it by 50,
     * so it holds values such as 0, 50, 100.
     */
    private int networkCursor;
    /**
     * Offset of the following page from the last response, or -1 when the response had a null
     * nextCursor, meaning no later page.
     */
    private int nextNetworkCursor = -1;
    private int networkTotalChannels;
    private String networkError = "";
    private JSONArray networkLanguages = new JSONArray();
    private JSONArray networkCategories = new JSONArray();
    private AppUpdateCoordinator appUpdater;
    /**
     * Channel id that the next fetch should select once its page arrives. A startup or
     * language-switch restore sets it, and so does a home choice from another page.
     * cancelPendingSelection clears it when the user picks a channel directly.
     */
    private String pendingChannelId = "";
    /**
     * Non-empty while a saved channel is being restored; rememberChannel passes it to
     * ChannelMemory.canRemember, and syncNetwork clears it once the requested channel, or a real
     * channel, has been selected.
     */
    private String restoringChannelId = "";
    /**
     * Set by chooseHomeChannel when the chosen channel is on another page; the matching
     * syncNetwork result enters full screen after it has selected that channel.
     */
    private boolean pendingFullscreen;
    /**
     * pageChangeRequested marks a menu page, category or language change. pendingPageEdge is +1 or
     * -1 while surf() waits for the neighbouring page, and tells syncNetwork to select that page's
     * first or last channel. While either is set, the fetch does not pin the currently selected
     * channel id.
     */
    private boolean pageChangeRequested;
    private int pendingPageEdge;
    /**
     * Schedule revision from the last applied lineup; -1 until one arrives, and shown in feedback
     * and the status dialog.
     */
    private long networkRevision = -1L;
    private LinearLayout root;
    private LinearLayout header;
    private LinearLayout main;
    private LinearLayout information;
    private LinearLayout hero;
    private FrameLayout playerFrame;
    private FrameLayout nowBanner;
    private BufferedVideoView nativeVideo;
    private DirectStreams directStreams;
    /**
     * Broadcast id the now-playing banner last described (or suppressed, for advertisements);
     * update() shows the banner again in full screen when the current broadcast id differs.
     */
    private String bannerBroadcast = "";
    private boolean homeScreen = true;
    private Button goLiveButton;
    private ScrollView guideVertical;
    private HorizontalScrollView guideHorizontal;
    /**
     * Asks the next renderGuide to focus the selected channel's on-air cell instead of restoring
     * the previously focused cell and scroll position.
     */
    private boolean focusSelectedAfterRender;
    /**
     * True while the guide is being rebuilt and focus restored; focusTune ignores focus events in
     * that window so restoring focus never retunes a channel.
     */
    private boolean rebuildingGuide;
    /**
     * Incremented by every renderGuide; the deferred focus-restore step runs only if no newer
     * render has started since it was posted.
     */
    private int guideRenderGeneration;
    /**
     * Channel ids in guide row order at the last render; renderGuide uses the previous list to
     * turn a focused row index back into a channel id after the lineup changes.
     */
    private final ArrayList<String> renderedGuideIds = new ArrayList<>();
    private Button homeTab;
    private Button guideTab;
    private HomeBrowser homeBrowser;
    private Button homePreviewAction;
    private NativeAnalytics analytics;
    private Button resumeWatching;

    private WebView player;
    private TextView clock;
    private TextView feedback;
    private LinearLayout guide;
    private LinearLayout empty;
    private Button recoveryRefresh;
    private TextView emptyTitle;
    private TextView emptyExplanation;
    private TextView channelName;
    private TextView programTitle;
    private TextView programTime;
    private ProgressBar progress;
    private TextView nextTitle;
    private TextView bannerChannel;
    private TextView bannerProgram;

    private ChannelStore store;
    /**
     * Index into store.channels of the tuned channel; most methods index store.channels with it
     * directly, so it must stay within the list after every lineup change.
     */
    private int selected;
    /**
     * Consecutive playback failures since the last successful load or healthy check;
     * recoverPlayback stops retrying after the fourth.
     */
    private int recoveryAttempts;
    /**
     * Identity of the broadcast now loaded. update() reloads whenever the current slot's video id,
     * start, in-point or duration differs from these. Clearing loadedId or setting loadedStart to
     * Long.MIN_VALUE makes the next update() load again.
     */
    private String loadedId = "";
    private long loadedStart = Long.MIN_VALUE;
    private long loadedInPoint = -1L;
    private long loadedDuration = -1L;
    /**
     * Both formats are switched to Pacific time in onCreate, so the header clock (with zone
     * abbreviation) and every guide time agree with the guide's "Pacific time" hint.
     */
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm a z", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Rebuilt by each renderGuide; channelButtons is indexed like store.channels, and each
     * programme button carries a long[] tag of channel index, programme start and programme end.
     */
    private final ArrayList<Button> channelButtons = new ArrayList<>();
    private final ArrayList<Button> programButtons = new ArrayList<>();

    /**
     * Runs once a second while active. It refreshes everything through update(), and on the home
     * screen outside full screen it also asks for home channels; loadHomeChannels throttles that
     * request itself.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (!active) return;
            update();
            if (homeScreen && !fullScreen) loadHomeChannels(false);
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Fades both banner lines out, with the programme line taking 60 ms longer. Only at the end of
     * that longer fade is the whole banner removed from layout.
     */
    private final Runnable hideNowBanner = () -> {
        if (nowBanner == null) return;
        bannerChannel.animate().alpha(0f).setDuration(motion(260L)).start();
        bannerProgram.animate().alpha(0f).setDuration(motion(320L))
                .withEndAction(() -> nowBanner.setVisibility(View.GONE)).start();
    };

    /**
     * Restores view mode and selection, builds the view tree, then tunes. The order matters: the
     * cached lineup and saved channel must be in the store before selected is computed and before
     * any view reads store.channels.get(selected).
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The resume_playback extra marks a system-initiated restart, the only case without a
        // saved Bundle where the persisted screen and full-screen flags are used.
        boolean systemRestored = getIntent().getBooleanExtra("resume_playback", false);
        // Priority: a saved instance Bundle wins, then the persisted last_home for a resume
        // launch, otherwise the home screen.
        homeScreen = state == null
                ? (systemRestored ? getPreferences(MODE_PRIVATE).getBoolean("last_home", true) : true)
                : state.getBoolean("home", true);
        // Same priority for full screen; on a resume launch without a stored flag the
        // resume_fullscreen extra supplies the default, and a plain launch always starts windowed.
        boolean restoredFullScreen = state == null
                ? (systemRestored ? getPreferences(MODE_PRIVATE).getBoolean("last_fullscreen",
                getIntent().getBooleanExtra("resume_fullscreen", false)) : false)
                : state.getBoolean("fullscreen", false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Forcing Pacific time makes every device show the same wall-clock labels for the shared
        // UTC schedule, whatever the device zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        clockFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        network = new PublishedNetwork(this);
        networkLanguage = getPreferences(MODE_PRIVATE).getString("network_language", "en");
        networkCursor = getPreferences(MODE_PRIVATE).getInt("network_cursor", 0);
        networkCategory = getPreferences(MODE_PRIVATE).getString("network_category", "");
        store = new ChannelStore(this);
        // A cached lineup is applied only when it is in the preferred language, and storeLanguage
        // is set to match so rememberChannel may save selections before the first fetch; a failed
        // read leaves the store as constructed.
        try {
            JSONObject cached = network.cached();
            if (cached != null && cached.optString("languageCode").equals(networkLanguage)) {
                store.applyPublished(cached);
                storeLanguage = networkLanguage;
            }
        } catch (Exception ignored) { }
        // ChannelMemory.saved picks the channel to restore for this language from the per-language
        // key and the global selected id with its language.
        pendingChannelId = ChannelMemory.saved(networkLanguage,
                getPreferences(MODE_PRIVATE).getString("last_channel_" + networkLanguage, ""),
                getPreferences(MODE_PRIVATE).getString("selected_channel_id", ""),
                getPreferences(MODE_PRIVATE).getString("selected_channel_language", ""));
        ArrayList<String> cachedIds = new ArrayList<>();
        for (ChannelStore.Channel channel : store.channels) cachedIds.add(channel.id);
        // The saved index from the channel preference is passed to ChannelMemory.index together
        // with the cached ids and the pending id.
        selected = ChannelMemory.index(cachedIds, pendingChannelId,
                getPreferences(MODE_PRIVATE).getInt("channel", 0));
        // A pending restore clears the category filter and goes back to the first page, so the
        // first fetch asks for the full lineup with the saved channel id pinned.
        if (!pendingChannelId.isEmpty()) {
            restoringChannelId = pendingChannelId;
            networkCategory = "";
            networkCursor = 0;
        }

        root = column();
        root.setBackgroundColor(BG);
        root.setPadding(dp(18), dp(6), dp(18), dp(8));
        // Insets are added to the base padding outside full screen and replace it in full screen;
        // setFullScreen calls requestApplyInsets so this runs again after a mode change.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    (fullScreen ? 0 : dp(18)) + insets.getSystemWindowInsetLeft(),
                    (fullScreen ? 0 : dp(6)) + insets.getSystemWindowInsetTop(),
                    (fullScreen ? 0 : dp(18)) + insets.getSystemWindowInsetRight(),
                    (fullScreen ? 0 : dp(8)) + insets.getSystemWindowInsetBottom());
            // Consuming the insets stops child views from padding themselves a second time.
            return insets.consumeSystemWindowInsets();
        });
        setContentView(root);
        buildHeader();
        main = column();
        root.addView(main, new LinearLayout.LayoutParams(-1, 0, 1f));
        hero = row();
        main.addView(hero, new LinearLayout.LayoutParams(-1, 0, 1.25f));

        playerFrame = new FrameLayout(this);
        playerFrame.setBackgroundColor(Color.BLACK);
        hero.addView(playerFrame, new LinearLayout.LayoutParams(0, -1, 1.2f));
        createPlayer();
        // A transparent full-size button over the small home preview, so D-pad focus can land on
        // the preview; only its focused state shows an accent outline.
        homePreviewAction = button("", view -> setFullScreen(true));
        StateListDrawable previewBackground = new StateListDrawable();
        previewBackground.addState(new int[]{android.R.attr.state_focused}, shape(0, ACCENT));
        previewBackground.addState(new int[0], shape(0, 0));
        homePreviewAction.setBackground(previewBackground);
        homePreviewAction.setContentDescription("Return to the current programme in full screen");
        homePreviewAction.setVisibility(View.GONE);
        // Added after createPlayer, so it sits above the WebView, native video, recovery panel and
        // banner inside the frame.
        playerFrame.addView(homePreviewAction, new FrameLayout.LayoutParams(-1, -1));

        information = column();
        information.setPadding(dp(22), dp(5), 0, 0);
        hero.addView(information, new LinearLayout.LayoutParams(0, -1, 1f));
        channelName = text("", 14, ACCENT, true);
        channelName.setMaxLines(1);
        channelName.setEllipsize(TextUtils.TruncateAt.END);
        information.addView(channelName);
        programTitle = text("", 24, INK, true);
        programTitle.setMaxLines(2);
        programTitle.setEllipsize(TextUtils.TruncateAt.END);
        information.addView(programTitle, new LinearLayout.LayoutParams(-1, 0, 1f));
        programTime = text("", 13, MUTED, false);
        information.addView(programTime);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is in thousandths of the current video, matching the permille value update()
        // computes.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(75, 120, 255)));
        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(-1, dp(4));
        progressLayout.topMargin = dp(7); progressLayout.bottomMargin = dp(7);
        information.addView(progress, progressLayout);
        nextTitle = text("", 13, MUTED, false);
        nextTitle.setMaxLines(1);
        information.addView(nextTitle);
        feedback = text("", 12, MUTED, false);
        feedback.setMaxLines(2);
        information.addView(feedback);
        LinearLayout buttons = row();
        resumeWatching = button("Watch full screen", view -> setFullScreen(true));
        buttons.addView(resumeWatching,
                new LinearLayout.LayoutParams(0, dp(48), 1f));
        // Go live drops any pending restore and forces a reload of the selected channel at the
        // live position.
        goLiveButton = button("Go live", view -> {
            cancelPendingSelection();
            tune(selected, true);
        });
        buttons.addView(goLiveButton,
                new LinearLayout.LayoutParams(dp(100), dp(48)));
        information.addView(buttons);

        guide = column();
        LinearLayout.LayoutParams guideLayout = new LinearLayout.LayoutParams(-1, 0, 1f);
        guideLayout.topMargin = dp(12);
        main.addView(guide, guideLayout);
        // The home browser reports picks through chooseHomeChannel, which either tunes directly or
        // fetches the page that holds the channel.
        homeBrowser = new HomeBrowser(this, this::chooseHomeChannel);
        LinearLayout.LayoutParams homeLayout = new LinearLayout.LayoutParams(-1, 0, 1f);
        homeLayout.topMargin = dp(12);
        main.addView(homeBrowser, homeLayout);
        // Home channels are cached per language in a separate preferences file so the browser has
        // content before the first network response; an unreadable cache leaves the empty array.
        try {
            homeChannels = new JSONArray(getSharedPreferences("dalrerio_home", MODE_PRIVATE)
                    .getString("channels_" + networkLanguage, "[]"));
        } catch (Exception ignored) { }
        // Indexing here needs store.channels to be non-empty.
        homeBrowser.update(homeChannels, networkLanguage, store.channels.get(selected).id);
        // showScreen runs before full screen is restored because it would otherwise leave full
        // screen; the initial loadHomeChannels is forced past the one-minute throttle.
        showScreen(homeScreen);
        if (restoredFullScreen) setFullScreen(true);
        loadHomeChannels(true);
        analytics = new NativeAnalytics(this);
        analytics.screen(fullScreen ? "Player" : homeScreen ? "Home" : "Guide", networkLanguage);

        // A forced tune bumps generation and clears the loaded identity, so the first update()
        // loads the current broadcast.
        tune(selected, true);
        appUpdater = new AppUpdateCoordinator(this);
    }

    /**
     * Guide cell that draws its title and time range itself. The range is muted and slightly
     * smaller, and each line is ellipsized on its own, so a long title cannot push the times out
     * of view.
     */
    private final class ProgrammeCell extends Button {
        private final String title;
        private final String range;

        ProgrammeCell(String title, String range, OnClickListener listener) {
            super(MainActivity.this);
            this.title = title;
            this.range = range;
            setText(title + "\n" + range);
            setAllCaps(false);
            setTextColor(INK);
            setOnClickListener(listener);
            setFocusable(true);
        }

        /**
         * View.draw paints the state-list background before calling onDraw, and super is not
         * called here, so only the text is replaced. TextPaint copies keep the button's own paint
         * untouched.
         */
        @Override protected void onDraw(Canvas canvas) {
            TextPaint titlePaint = new TextPaint(getPaint());
            titlePaint.setColor(getCurrentTextColor());
            TextPaint rangePaint = new TextPaint(titlePaint);
            rangePaint.setColor(MUTED);
            rangePaint.setTextSize(titlePaint.getTextSize() * 0.9f);
            // At least one pixel of width, so ellipsizing never receives zero or a negative width
            // in an unmeasured cell.
            float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
            Paint.FontMetrics titleMetrics = titlePaint.getFontMetrics();
            Paint.FontMetrics rangeMetrics = rangePaint.getFontMetrics();
            float gap = dp(4);
            float totalHeight = titleMetrics.descent - titleMetrics.ascent + rangeMetrics.descent
                    - rangeMetrics.ascent + gap;
            // Centers the two-line block vertically. Ascent is negative, so subtracting it turns
            // the block's top edge into the first baseline. Example: height 64, block height 40
            // and title ascent -15 give a baseline of 12 + 15 = 27.
            float y = (getHeight() - totalHeight) / 2f - titleMetrics.ascent;
            CharSequence ellipsizedTitle = TextUtils.ellipsize(title, titlePaint, width, TextUtils.TruncateAt.END);
            canvas.drawText(ellipsizedTitle.toString(), getPaddingLeft(), y, titlePaint);
            CharSequence ellipsizedRange = TextUtils.ellipsize(range, rangePaint, width, TextUtils.TruncateAt.END);
            // Second baseline: the title baseline plus its descent, the gap, and the range text's
            // ascent height.
            canvas.drawText(ellipsizedRange.toString(), getPaddingLeft(),
                    y + titleMetrics.descent + gap - rangeMetrics.ascent, rangePaint);
        }
    }

    /**
     * Language of the lineup now in the store; rememberChannel refuses to save while it differs
     * from networkLanguage, so ids from one language are never stored under another language's
     * key.
     */
    private String storeLanguage = "";

    /**
     * Converts density-independent pixels to rounded pixels; at density 2, dp(18) gives 36.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Current schedule time in whole UTC seconds from the network clock, not the device clock, so
     * every device computes the same slot.
     */
    private long now() {
        return network.clock.nowMillis() / 1000L;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private LinearLayout row() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    /**
     * Tabular figures keep digits the same width, so the ticking clock and times don't jitter each
     * second.
     */
    private TextView text(String value, float sp, int color, boolean bold) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(sp);
        result.setTextColor(color);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setFontFeatureSettings("tnum");
        if (bold) {
            result.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return result;
    }

    /**
     * A stroke of 0 means no border; rounded corners apply to every drawable made here.
     */
    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(5));
        if (stroke != 0) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * StateListDrawable uses the first state that matches. The order is focused, pressed, then the
     * catch-all empty state last, so the focus outline wins even on a selected cell.
     */
    private Drawable controlBackground(boolean selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(Color.rgb(43, 32, 75), ACCENT));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(OUTLINE, 0));
        drawable.addState(new int[0], shape(selected ? CELL : SURFACE, 0));
        return drawable;
    }

    /**
     * Standard control: at least 48dp in both directions for TV and touch targets, with the
     * focus-aware background.
     */
    private Button button(String label, View.OnClickListener listener) {
        Button result = new Button(this);
        result.setText(label);
        result.setTextSize(13);
        result.setTextColor(INK);
        result.setAllCaps(false);
        result.setMinHeight(dp(48));
        result.setMinimumWidth(dp(48));
        result.setPadding(dp(12), 0, dp(12), 0);
        result.setBackground(controlBackground(false));
        result.setOnClickListener(listener);
        // A hover entering from a mouse or pointer moves focus to the button, so the focused look
        // follows the pointer; returning false leaves hover handling to the framework.
        result.setOnHoverListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) view.requestFocusFromTouch();
            return false;
        });
        return result;
    }

    /**
     * Skips setting identical text. update() runs every second, and re-setting unchanged text
     * would trigger a relayout and accessibility events each time.
     */
    private void setText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    private void buildHeader() {
        header = row();
        TextView brand = text("DALRERIO", 24, INK, true);
        brand.setLetterSpacing(.04f);
        header.addView(brand, new LinearLayout.LayoutParams(dp(140), dp(54)));
        homeTab = button("Home", view -> showScreen(true));
        guideTab = button("Guide", view -> showScreen(false));
        LinearLayout.LayoutParams homeLayout = new LinearLayout.LayoutParams(dp(82), dp(48));
        homeLayout.rightMargin = dp(8);
        header.addView(homeTab, homeLayout);
        header.addView(guideTab, new LinearLayout.LayoutParams(dp(82), dp(48)));
        TextView live = text("LIVE TV", 12, ACCENT, true);
        live.setPadding(dp(8), 0, 0, 0);
        header.addView(live, new LinearLayout.LayoutParams(0, dp(54), 1));
        clock = text("", 14, INK, false);
        header.addView(clock, new LinearLayout.LayoutParams(dp(120), dp(54)));
        // The header CH buttons call the same surf() as channel keys, including page changes at
        // the ends of a page.
        Button previousChannel = button("CH −", view -> surf(-1));
        previousChannel.setContentDescription("Previous channel");
        Button nextChannel = button("CH +", view -> surf(1));
        nextChannel.setContentDescription("Next channel");
        header.addView(previousChannel, new LinearLayout.LayoutParams(dp(76), dp(48)));
        LinearLayout.LayoutParams next = new LinearLayout.LayoutParams(dp(76), dp(48));
        next.leftMargin = dp(8); header.addView(nextChannel, next);
        LinearLayout.LayoutParams network = new LinearLayout.LayoutParams(dp(96), dp(48));
        network.leftMargin = dp(8);
        header.addView(button("Network", view -> manage()), network);
        root.addView(header);
    }

    /**
     * Builds the player stack inside playerFrame, bottom to top: WebView, native video, recovery
     * panel, now-playing banner.
     */
    private void createPlayer() {
        // Remote WebView debugging is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        player = new WebView(this);
        player.setBackgroundColor(Color.BLACK);
        player.getSettings().setJavaScriptEnabled(true);
        player.getSettings().setDomStorageEnabled(true);
        // Lets the embedded player autoplay without a tap; file and content access and mixed
        // content are turned off for the page.
        player.getSettings().setMediaPlaybackRequiresUserGesture(false);
        player.getSettings().setAllowFileAccess(false);
        player.getSettings().setAllowContentAccess(false);
        player.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        player.setWebChromeClient(new WebChromeClient());
        player.setWebViewClient(new WebViewClient() {
            // Subframes, such as the embedded player, may navigate freely. The top-level page
            // never navigates inside the WebView because true is always returned. Only https links
            // to the two listed hosts are handed to an external activity, and the error is ignored
            // when no app can open them.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!request.isForMainFrame()) return false;
                if ("https".equals(uri.getScheme()) && ("www.youtube.com".equals(uri.getHost())
                        || "accounts.google.com".equals(uri.getHost()))) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                    catch (ActivityNotFoundException ignored) { }
                }
                return true;
            }
        });
        playerFrame.addView(player, new FrameLayout.LayoutParams(-1, -1));
        nativeVideo = new BufferedVideoView(this);
        playerFrame.addView(nativeVideo, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // If DirectStreams cannot be built, direct playback is turned off and the WebView path is
        // used. The preview relay is only tried in debuggable builds whose package name ends in
        // ".network", and its failure is logged but not fatal.
        try {
            directStreams = new DirectStreams(this);
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                    getPackageName().endsWith(".network")) {
                try {
                    metadataProxy = new MetadataProxy(this);
                    playbackRelay = new PlaybackRelay(this, directStreams);
                } catch (Exception ignored) { Log.w("DALRERIO", "Private preview relay unavailable"); }
            }
        } catch (Exception ignored) { directPlayback = false; }
        // Player status messages go to the feedback line only while active; failures go into the
        // retry loop in recoverPlayback.
        nativeVideo.setListener(new BufferedVideoView.Listener() {
            @Override public void status(String message) {
                if (active && feedback != null) setText(feedback, message);
            }

            @Override public void failure() {
                recoverPlayback();
            }
        });

        // Recovery panel covering the player while the clock is unsynchronized or the channel has
        // no current slot. Refresh forces a lineup fetch and redraws at once.
        empty = column();
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(24), dp(16), dp(24), dp(16));
        empty.setBackgroundColor(SURFACE);
        emptyTitle = text("Loading…", 22, INK, true);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyTitle.setMaxLines(2);
        empty.addView(emptyTitle, new LinearLayout.LayoutParams(-1, -2));
        emptyExplanation = text("Connecting to live TV…", 14, MUTED, false);
        emptyExplanation.setGravity(Gravity.CENTER);
        emptyExplanation.setPadding(0, dp(12), 0, dp(18));
        empty.addView(emptyExplanation, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = row();
        actions.setGravity(Gravity.CENTER);
        recoveryRefresh = button("Refresh", view -> {
            syncNetwork(true);
            update();
        });
        LinearLayout.LayoutParams recoveryRefreshLayout =
                new LinearLayout.LayoutParams(dp(160), dp(48));
        recoveryRefreshLayout.rightMargin = dp(12);
        actions.addView(recoveryRefresh, recoveryRefreshLayout);
        actions.addView(button("Language", view -> chooseLanguage()),
                new LinearLayout.LayoutParams(dp(160), dp(48)));
        empty.addView(actions);
        playerFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1));

        // Non-focusable overlay that shows channel and programme briefly in full screen; the
        // polite live region lets accessibility services announce changes without interrupting.
        nowBanner = new FrameLayout(this);
        nowBanner.setFocusable(false);
        nowBanner.setClickable(false);
        nowBanner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        bannerChannel = text("", 18, INK, true);
        bannerChannel.setPadding(dp(16), dp(10), dp(16), dp(10));
        // Both banner lines sit on translucent background-coloured plates, so they stay readable
        // over any video.
        bannerChannel.setBackground(shape(Color.argb(205, 8, 10, 27), 0));
        bannerChannel.setMaxLines(1);
        bannerChannel.setEllipsize(TextUtils.TruncateAt.END);
        bannerProgram = text("", 26, INK, true);
        bannerProgram.setMaxLines(2);
        bannerProgram.setEllipsize(TextUtils.TruncateAt.END);
        bannerProgram.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        bannerProgram.setPadding(dp(18), dp(12), dp(18), dp(12));
        bannerProgram.setShadowLayer(dp(3), 0f, dp(2), Color.BLACK);
        bannerProgram.setBackground(shape(Color.argb(180, 8, 10, 27), 0));
        FrameLayout.LayoutParams channelBannerLayout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        channelBannerLayout.setMargins(dp(28), dp(28), dp(28), 0);
        nowBanner.addView(bannerChannel, channelBannerLayout);
        FrameLayout.LayoutParams programBannerLayout = new FrameLayout.LayoutParams(
                dp(510), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        programBannerLayout.setMargins(dp(28), 0, dp(28), dp(32));
        nowBanner.addView(bannerProgram, programBannerLayout);
        playerFrame.addView(nowBanner, new FrameLayout.LayoutParams(-1, -1));
        nowBanner.setVisibility(View.GONE);
    }

    /**
     * Records the identity of the broadcast so update() stops reloading it, resets the retry
     * count, then chooses the playback path. Advertisements always take the native path.
     */
    private void load(ChannelStore.Video video, Schedule.Slot slot) {
        if (analytics != null) {
            analytics.channel(store.channels.get(selected).id, networkLanguage);
        }
        loadedId = video.id;
        loadedStart = slot.startSeconds;
        loadedInPoint = video.inPointSeconds;
        loadedDuration = video.seconds;
        recoveryAttempts = 0;
        // WebView playback only when direct streams are unavailable. The native view is stopped
        // and hidden, so two players never play audio at once.
        if (!directPlayback && !video.advertisement) {
            nativeVideo.setVisibility(View.GONE);
            nativeVideo.stopPlayback();
            // The page seeks to the live position from the server clock plus the time elapsed since it was built.
            String document = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                    + "<meta name='referrer' content='strict-origin-when-cross-origin'>"
                    + "<style>html,body,#player{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style></head><body>"
                    + "<div id='player'></div><script>var player,ready=false,problem=0;function onYouTubeIframeAPIReady(){"
                    + "player=new YT.Player('player',{width:'100%',height:'100%',videoId:" + JSONObject.quote(video.id) + ","
                    + "playerVars:{playsinline:1,controls:1,autoplay:1,cc_load_policy:0,origin:'https://app.livetv.example',start:"
                    + (slot.offsetSeconds + video.inPointSeconds) + "},events:{onReady:function(e){ready=true;e.target.seekTo(Math.max(0,Math.floor(("
                    + now() + "+(Date.now()-" + System.currentTimeMillis() + ")/1000))-" + slot.startSeconds
                    + "+" + video.inPointSeconds + "),true);e.target.playVideo();try{e.target.unloadModule('captions')}catch(e){}},"
                    + "onApiChange:function(e){try{e.target.unloadModule('captions')}catch(e){}},"
                    + "onError:function(e){problem=e.data}}})}</script>"
                    + "<script src='https://www.youtube.com/iframe_api'></script></body></html>";
            // The base URL gives the page the same origin that the playerVars origin field
            // announces to the YouTube iframe API.
            player.loadDataWithBaseURL("https://app.livetv.example/", document, "text/html", "UTF-8", null);
            setText(feedback, "Joining the current broadcast");
            return;
        }
        loadDirect(video, slot);
    }

    /**
     * Called when a guide cell gains focus. It selects the channel without forcing, but clears the
     * loaded identity so update() loads the new channel, then moves the highlight without
     * rebuilding the guide.
     */
    private void focusTune(int index) {
        if (rebuildingGuide || index == selected) return;
        cancelPendingSelection();
        generation++;
        selected = index;
        loadedId = "";
        loadedStart = Long.MIN_VALUE;
        rememberChannel(false);
        update();
        refreshGuideSelection();
    }

    /**
     * Resolves a stream for the video off the main thread and starts native playback on it. The
     * token taken here keeps a late resolve from starting playback after the user has moved on.
     */
    private void loadDirect(ChannelStore.Video video, Schedule.Slot slot) {
        long token = ++generation;
        String channelId = store.channels.get(selected).id;
        player.setVisibility(View.GONE);
        player.loadUrl("about:blank");
        nativeVideo.stopPlayback();
        nativeVideo.setBrandingVisible(!video.advertisement);
        nativeVideo.setVisibility(View.VISIBLE);
        setText(feedback, "Tuning to " + store.channels.get(selected).name + "…");
        worker.execute(() -> {
            try {
                // An advertisement with its own source URL skips resolution; everything else asks
                // DirectStreams using video, channel and broadcast ids.
                JSONObject stream = video.advertisement && !video.sourceUrl.isEmpty()
                        ? new JSONObject().put("url", video.sourceUrl)
                        : directStreams.resolve(video.id, channelId, video.broadcastId);
                handler.post(() -> {
                    // The result is dropped if the activity is gone, paused or superseded by any
                    // later generation bump.
                    if (isDestroyed() || !active || token != generation) return;
                    try {
                        Map<String, String> headers = new HashMap<>();
                        JSONObject source = stream.optJSONObject("headers");
                        if (source != null) for (java.util.Iterator<String> keys = source.keys(); keys.hasNext();) {
                            String key = keys.next(); headers.put(key, source.getString(key));
                        }
                        // If the programme changed while the stream was resolving, the result is
                        // thrown away: clearing loadedId lets update() load whatever is on air
                        // now.
                        Schedule.Slot expected = store.channels.get(selected).at(now());
                        if (expected == null || expected.startSeconds != slot.startSeconds) {
                            loadedId = ""; update(); return;
                        }
                        Map<String, String> audioHeaders = new HashMap<>(headers);
                        // Audio requests reuse the video headers unless the response gives its own
                        // set. That set comes from nativeAudioHeaders when nativeAudioUrl is
                        // present, otherwise from audioHeaders, and it replaces the defaults
                        // entirely rather than merging.
                        String audioName = stream.has("nativeAudioUrl") ? "nativeAudioHeaders" : "audioHeaders";
                        JSONObject audioSource = stream.optJSONObject(audioName);
                        if (audioSource != null) {
                            audioHeaders.clear();
                            for (java.util.Iterator<String> keys = audioSource.keys(); keys.hasNext();) {
                                String key = keys.next(); audioHeaders.put(key, audioSource.getString(key));
                            }
                        }
                        // The audio URL prefers nativeAudioUrl, then audioUrl, then empty. Slot
                        // start, duration, in-point and the network clock are passed so the player
                        // can place itself at the live position.
                        nativeVideo.playStream(video.id, stream.getString("url"), stream.optString("nativeAudioUrl", stream.optString("audioUrl", "")), headers, audioHeaders, slot.startSeconds, video.seconds, video.inPointSeconds, network.clock::nowMillis);
                        Log.i("DALRERIO", "Source quality height=" + stream.optInt("height", 0));
                        Log.i("DALRERIO", "Network playback channel=" +
                                store.channels.get(selected).id +
                                " broadcast=" + video.broadcastId +
                                " revision=" + networkRevision +
                                " offsetSeconds=" + expected.offsetSeconds);
                        nativeVideo.requestLayout();
                    } catch (Exception ignored) { recoverPlayback(); }
                });
            } catch (Exception ignored) {
                // A resolve failure enters recovery only if no newer selection has started since.
                handler.post(() -> { if (token == generation && !isDestroyed()) recoverPlayback(); });
            }
        });
    }

    /**
     * Retries the current broadcast with exponential backoff. Each call takes a new token, so an
     * older pending retry is cancelled by the newer one.
     */
    private void recoverPlayback() {
        if (!active || !directPlayback) return;
        ChannelStore.Channel current = store.channels.get(selected);
        if (current.videos.isEmpty()) return;
        long token = ++generation;
        // Drops any cached stream for the failed video, so the retry resolves it again instead of
        // reusing a dead URL.
        directStreams.invalidate(loadedId);
        recoveryAttempts++;
        // On the fifth failure in a row it stops and waits for Go live, which calls tune and in
        // turn load, resetting the count.
        if (recoveryAttempts > 4) {
            setText(feedback, "Connection unavailable. Use Go live to retry.");
            return;
        }
        setText(feedback, "Reconnecting to the live schedule… (" + recoveryAttempts + "/4)");
        // Delay is 1000 ms shifted left by the attempt count, capped at 8000: attempt 1 waits 2 s,
        // attempt 2 waits 4 s, attempts 3 and 4 wait 8 s. The retry recomputes the live slot,
        // because the programme may have changed meanwhile.
        handler.postDelayed(() -> {
            if (!active || token != generation) return;
            ChannelStore.Channel live = store.channels.get(selected);
            if (live.videos.isEmpty()) return;
            Schedule.Slot liveSlot = live.at(now());
            if (liveSlot == null) { update(); return; }
            ChannelStore.Video liveVideo = live.videos.get(liveSlot.index);
            loadedId = liveVideo.id;
            loadedStart = liveSlot.startSeconds;
            loadDirect(liveVideo, liveSlot);
        }, Math.min(8000L, 1000L << recoveryAttempts));
    }

    /**
     * A press on the tuned channel's name, or on its on-air programme cell, enters full screen
     * once something is loaded. Any other press tunes that channel. Example: focusId
     * "program:3:1700000000" counts as on air only if channel 3's current video starts at that
     * second.
     */
    private void pressTitle(int index, String focusId) {
        ChannelStore.Channel channel = store.channels.get(index);
        Schedule.Slot activeSlot = channel.at(now());
        boolean activeTitle = activeSlot != null && (focusId.startsWith("channel:") ||
                focusId.equals("program:" + index + ":" +
                        channel.videos.get(activeSlot.index).programmeStart));
        if (index == selected && activeTitle && !loadedId.isEmpty()) setFullScreen(true);
        else focusTune(index);
    }

    /**
     * Surfs one step. At either end of the current page it asks for the neighbouring page instead
     * of wrapping within the page.
     */
    private void surf(int direction) {
        cancelPendingSelection();
        // Surfing past either end of the page loads the neighbouring page of 50 channels.
        int requestedPage = -1;
        // Forward from the last channel goes to the next page. With no next page but a non-zero
        // cursor it goes back to the first page, for example from the last channel at cursor 100
        // with nextCursor null to cursor 0.
        if (direction > 0 && selected == store.channels.size() - 1 &&
                (nextNetworkCursor >= 0 || networkCursor > 0)) {
            requestedPage = nextNetworkCursor >= 0 ? nextNetworkCursor : 0;
        }
        // Backward from the first channel goes to the previous page. From the first page it goes
        // to the last page: with 120 channels, ((120 - 1) / 50) * 50 = 100.
        if (direction < 0 && selected == 0 &&
                (networkCursor > 0 || networkTotalChannels > store.channels.size())) {
            requestedPage = networkCursor > 0
                    ? networkCursor - 50
                    : ((networkTotalChannels - 1) / 50) * 50;
            requestedPage = Math.max(0, requestedPage);
        }
        // Outside full screen the guide should focus the newly tuned channel after its next
        // render.
        focusSelectedAfterRender = !fullScreen;
        if (requestedPage >= 0) {
            networkCursor = requestedPage;
            pendingPageEdge = direction;
            getPreferences(MODE_PRIVATE).edit().putInt("network_cursor", networkCursor).apply();
            syncNetwork(true);
            return;
        }
        // No paging needed: floorMod wraps within the page, so with 50 channels, going back from
        // index 0 tunes index 49.
        tune(Math.floorMod(selected + direction, store.channels.size()), true);
        if (fullScreen) showNowBanner();
    }

    /**
     * Selects a channel. force restarts playback even on the same channel; a plain call only bumps
     * the generation when the index changes.
     */
    private void tune(int index, boolean force) {
        if (force || index != selected) generation++;
        selected = index;
        Log.i("DALRERIO", "Channel selected id=" + store.channels.get(selected).id +
                " number=" + store.channels.get(selected).number);
        rememberChannel(false);
        // Always sends a refill hint for the newly tuned channel, bypassing the five-second repeat
        // filter.
        requestRefill(store.channels.get(selected).id, true);
        if (force) {
            loadedId = "";
            loadedStart = Long.MIN_VALUE;
        }
        update();
        refreshGuideSelection();
        // In the guide view focus follows the tune at once rather than waiting for the next
        // render.
        if (!homeScreen && !fullScreen) {
            focusSelectedAfterRender = false;
            focusSelectedGuideCell();
        }
        if (homeBrowser != null) {
            homeBrowser.update(homeChannels, networkLanguage, store.channels.get(selected).id);
        }
    }

    /**
     * The once-per-second refresh. It has three outcomes: waiting for the clock, a channel with
     * nothing on air, or a live slot that is shown and loaded if it changed. Then it rebuilds the
     * guide once a minute.
     */
    private void update() {
        if (clock == null) return;
        // Unforced sync is throttled inside syncNetwork, so calling it every tick is cheap.
        syncNetwork(false);
        // Until the network clock has synchronized no slot can be computed, so both players are
        // hidden and the recovery panel is shown.
        if (!network.clock.isSynchronized()) {
            setText(emptyTitle, "Loading…");
            setText(emptyExplanation,
                    "Connecting to your live channel…");
            setText(clock, "Connecting…");
            setText(channelName, "DALRERIO Network");
            setText(programTitle, "Connecting to your network");
            setText(programTime, "Fetching the published UTC schedule");
            setText(nextTitle, "One lineup, shared worldwide");
            setText(feedback, networkError.isEmpty() ? "Connecting to livetv.example…" : networkError);
            player.setVisibility(View.GONE);
            nativeVideo.setVisibility(View.GONE);
            showRecovery();
            return;
        }
        long epoch = now();
        setText(clock, clockFormat.format(new Date(epoch * 1000L)));
        ChannelStore.Channel channel = store.channels.get(selected);
        setText(channelName, String.format(Locale.getDefault(), "%d  /  %s",
                channel.number, channel.name)
                + (homeScreen && !fullScreen
                ? " · " + LanguageNames.display(networkLanguage) : ""));
        homePreviewAction.setContentDescription("Watch channel " + channel.number + ", "
                + channel.name + ", full screen");
        Schedule.Slot slot = channel.at(epoch);
        // No slot at this moment: hint the server to refill and stop any playing broadcast. The
        // generation bump cancels pending resolves and retries, so a late result can't restart the
        // old video.
        if (slot == null) {
            requestRefill(channel.id, false);
            player.setVisibility(View.GONE);
            nativeVideo.setVisibility(View.GONE);
            showRecovery();
            if (!loadedId.isEmpty()) {
                generation++;
                nativeVideo.stopPlayback();
                player.loadUrl("about:blank");
                loadedId = "";
            }
            setText(programTitle, "Preparing this channel…");
            setText(programTime, "Checking saved programming on livetv.example");
            progress.setProgress(0);
            String next = "No upcoming broadcast in the published window";
            // starts and videos are indexed in parallel; the first entry in list order starting
            // after now becomes the NEXT line.
            for (int i = 0; i < channel.starts.size(); i++) {
                if (channel.starts.get(i) > epoch) {
                    next = "NEXT " + format(channel.starts.get(i)) + "  ·  " +
                            channel.videos.get(i).title;
                    break;
                }
            }
            setText(nextTitle, next);
            setText(feedback, networkError.isEmpty()
                    ? "Published revision " + networkRevision : networkError);
            setText(emptyTitle, networkError.isEmpty() ? "Preparing this channel…" : "Reconnecting…");
            setText(emptyExplanation,
                    "Checking saved programming. You can keep channel surfing.");
        } else {
            empty.setVisibility(View.GONE);
            player.setVisibility(directPlayback ? View.GONE : View.VISIBLE);
            nativeVideo.setVisibility(directPlayback ? View.VISIBLE : View.GONE);
            ChannelStore.Video video = channel.videos.get(slot.index);
            // A new broadcast id in full screen shows the banner again, for example when one
            // programme rolls into the next.
            if (fullScreen && !video.broadcastId.equals(bannerBroadcast)) showNowBanner();
            setText(programTitle, video.advertisement ? "Advertisement · " + video.title : video.programmeTitle);
            setText(programTime,
                    format(video.programmeStart) + " – " + format(video.programmeEnd)
                            + "  ·  " + slot.offsetSeconds / 60 + " min in");
            // Permille of the video played. Example: 600 s into an 1800 s video gives 600 * 1000 /
            // 1800 = 333.
            progress.setProgress((int) (slot.offsetSeconds * 1000L / video.seconds));
            setText(nextTitle, slot.index + 1 < channel.videos.size()
                    ? "NEXT  " + channel.videos.get(slot.index + 1).title :
                    "No later broadcast in this published window");

            // Any difference in the four identity fields reloads. A changed in-point or duration
            // under the same id still restarts playback, so the position stays aligned with the
            // schedule.
            if (!loadedId.equals(video.id) || loadedStart != slot.startSeconds
                    || loadedInPoint != video.inPointSeconds
                    || loadedDuration != video.seconds) {
                load(video, slot);
            }
            // WebView status is polled only on seconds divisible by four, and not in full screen,
            // where the feedback line is hidden.
            if (!directPlayback && epoch % 4 == 0 && !fullScreen) {
                pollPlayer();
            }
            // A healthy native player resets the failure count, so later failures start the
            // backoff from 2 s again.
            if (directPlayback && nativeVideo.isHealthy()) recoveryAttempts = 0;
        }
        // Guide cells only mark which programme is on air, so a rebuild once per clock minute is
        // enough.
        long minute = epoch / 60L;
        if (lastGuideMinute != minute) {
            lastGuideMinute = minute;
            renderGuide();
        }
    }

    /**
     * Reads the ready and problem globals set by the embedded page's event handlers and turns them
     * into the feedback line.
     */
    private void pollPlayer() {
        player.evaluateJavascript("JSON.stringify({ready:!!window.ready,error:window.problem||0})", value -> {
            try {
                // evaluateJavascript returns the result JSON-encoded. JSON.stringify already
                // yields a string, so the value is decoded twice: first to the inner string, then
                // to the object.
                JSONObject state = new JSONObject(
                        (String) new JSONTokener(value).nextValue());
                int error = state.optInt("error");
                if (error != 0) setText(feedback, "YouTube cannot play this video (" + error + "). Try another channel or update the lineup.");
                else if (!state.optBoolean("ready")) setText(feedback, "Connecting to YouTube… Tap the player if playback needs permission.");
                else setText(feedback, "Live");
            } catch (Exception ignored) { }
        });
    }

    private String format(long seconds) {
        return timeFormat.format(new Date(seconds * 1000L));
    }

    /**
     * Updates highlighting in place without rebuilding. A programme cell is highlighted only when
     * it belongs to the selected channel and spans the current second.
     */
    private void refreshGuideSelection() {
        for (int i = 0; i < channelButtons.size(); i++) {
            channelButtons.get(i).setBackground(controlBackground(i == selected));
        }
        for (Button cell : programButtons) {
            long[] tag = (long[]) cell.getTag();
            cell.setBackground(controlBackground(tag[0] == selected
                    && tag[1] <= now() && tag[2] > now()));
        }
    }

    /**
     * Rebuilds the guide from the store. It keeps the focused cell and scroll position by channel
     * id rather than row index, so they survive a lineup reorder. It does nothing while hidden,
     * and leaving full screen or switching to the guide calls it explicitly.
     */
    private void renderGuide() {
        if (guide == null || fullScreen || homeScreen) return;
        rebuildingGuide = true;
        final int renderId = ++guideRenderGeneration;
        final int verticalScroll = guideVertical == null ? 0 : guideVertical.getScrollY();
        final int horizontalScroll = guideHorizontal == null ? 0 : guideHorizontal.getScrollX();
        // The viewport is captured with the heading row height and the row pitch, a 64dp row plus
        // a 4dp margin, before the rows are removed.
        final GuideViewportState previousViewport = GuideViewportState.capture(
                renderedGuideIds, verticalScroll, dp(28), dp(68));
        final boolean restoreSelectedCell = focusSelectedAfterRender;
        focusSelectedAfterRender = false;
        // Focus is identified by tag: "channel:N" for channel buttons, or the long[] {channel,
        // start, end} of a programme cell.
        Object focusedTag = guide.findFocus() == null ? null : guide.findFocus().getTag();
        int previousFocusChannel = -1;
        long previousFocusStart = Long.MIN_VALUE;
        if (focusedTag instanceof String && ((String) focusedTag).startsWith("channel:")) {
            try { previousFocusChannel = Integer.parseInt(((String) focusedTag).substring(8)); }
            catch (NumberFormatException ignored) { }
        } else if (focusedTag instanceof long[]) {
            previousFocusChannel = (int) ((long[]) focusedTag)[0];
            previousFocusStart = ((long[]) focusedTag)[1];
        }
        final long focusStart = previousFocusStart;
        // Turns the old focused row index into a channel id using the ids of the previous render,
        // before that list is replaced.
        final String previousFocusId = previousFocusChannel >= 0 && previousFocusChannel < renderedGuideIds.size()
                ? renderedGuideIds.get(previousFocusChannel) : "";
        renderedGuideIds.clear();
        for (ChannelStore.Channel channel : store.channels) renderedGuideIds.add(channel.id);
        guide.removeAllViews();
        channelButtons.clear();
        programButtons.clear();
        LinearLayout heading = row();
        TextView label = text("CHANNEL GUIDE", 14, INK, true);
        heading.addView(label, new LinearLayout.LayoutParams(0, dp(30), 1f));
        TextView hint = text("Select a channel to tune in  ·  Pacific time (PST / PDT)",
                12, MUTED, false);
        heading.addView(hint);
        guide.addView(heading);
        LinearLayout lineup = row();
        lineup.setGravity(Gravity.TOP);
        ScrollView vertical = new ScrollView(this);
        vertical.setFillViewport(true);
        guideVertical = vertical;
        guide.addView(vertical, new LinearLayout.LayoutParams(-1, 0, 1f));
        vertical.addView(lineup);

        LinearLayout fixedActive = column();
        TextView activeLabel = text("ON AIR", 11, ACCENT, true);
        activeLabel.setPadding(dp(12), 0, 0, 0);
        fixedActive.addView(activeLabel, new LinearLayout.LayoutParams(-1, dp(28)));
        lineup.addView(fixedActive, new LinearLayout.LayoutParams(dp(150),
                LinearLayout.LayoutParams.WRAP_CONTENT));

        HorizontalScrollView horizontal = new HorizontalScrollView(this);
        horizontal.setHorizontalScrollBarEnabled(true);
        guideHorizontal = horizontal;
        lineup.addView(horizontal, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout timeline = column();
        horizontal.addView(timeline);

        long epoch = now();
        // Window from the last half-hour boundary through two hours. Example: at 10:47 it spans
        // 10:30 to 12:30.
        long windowStart = Math.floorDiv(epoch, 1800) * 1800L;
        long windowEnd = windowStart + 7200L;
        // The 2880dp timeline covers 7200 s, so each half-hour header column is 720dp wide, 2.5 s
        // per dp.
        int cellWidth = dp(720);
        int timelineWidth = dp(2880);
        LinearLayout times = row();
        for (int i = 0; i < 4; i++) {
            TextView time = text(format(windowStart + i * 1800L), 12, MUTED, false);
            time.setPadding(dp(10), 0, 0, 0);
            times.addView(time, new LinearLayout.LayoutParams(
                    cellWidth, dp(28)));
        }
        timeline.addView(times, new LinearLayout.LayoutParams(timelineWidth, dp(28)));

        for (int channel = 0; channel < store.channels.size(); channel++) {
            ChannelStore.Channel source = store.channels.get(channel);
            final int channelIndex = channel;
            Button channelButton = button(String.format(Locale.getDefault(), "%d   %s",
                    source.number, source.name), view -> pressTitle(channelIndex, "channel:" + channelIndex));
            channelButton.setTag("channel:" + channel);
            channelButtons.add(channelButton);
            // Moving focus onto a channel's button or any of its cells tunes that channel, except
            // while rebuildingGuide is set.
            channelButton.setOnFocusChangeListener((view, focused) -> {
                if (focused) focusTune(channelIndex);
            });
            channelButton.setOnHoverListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) view.requestFocusFromTouch();
                return false;
            });
            channelButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            channelButton.setTextSize(14);
            channelButton.setBackground(controlBackground(channel == selected));
            LinearLayout.LayoutParams channelLayout = new LinearLayout.LayoutParams(
                    -1, dp(64));
            channelLayout.bottomMargin = dp(4); channelLayout.rightMargin = dp(8);
            fixedActive.addView(channelButton, channelLayout);

            LinearLayout rowLayout = row();
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    timelineWidth, dp(64));
            rowParams.bottomMargin = dp(4);
            timeline.addView(rowLayout, rowParams);
            // A channel with no videos gets one full-width button that forces a lineup refresh.
            if (source.videos.isEmpty()) {
                Button offAir = button("No published programs  ·  " + source.name,
                        view -> syncNetwork(true));
                rowLayout.addView(offAir, new LinearLayout.LayoutParams(timelineWidth, dp(64)));
                continue;
            }

            // Walks the window left to right. Each step adds either a programme cell ending at its
            // programme end or an "Off air" gap up to the next start, clipped at windowEnd.
            for (long cursor = windowStart; cursor < windowEnd;) {
                Schedule.Slot slot = source.at(cursor);
                if (slot == null) {
                    long next = windowEnd;
                    // Uses the first start after the cursor in list order, or windowEnd when none
                    // remains; a gap of zero or less stops the walk.
                    for (long start : source.starts) if (start > cursor) { next = Math.min(next, start); break; }
                    long width = next - cursor;
                    if (width <= 0) break;
                    TextView gap = text("Off air", 12, MUTED, false);
                    gap.setPadding(dp(8), 0, 0, 0);
                    // Width is proportional to seconds. Example: a 45-minute gap is 2880 * 2700 /
                    // 7200 = 1080dp, and the minimum of 1px keeps tiny slivers valid.
                    int widthPx = Math.max(1, Math.round(timelineWidth * width / 7200f));
                    rowLayout.addView(gap, new LinearLayout.LayoutParams(widthPx, dp(64)));
                    cursor = next;
                    continue;
                }
                ChannelStore.Video video = source.videos.get(slot.index);
                // The cell runs from the cursor, not from the programme start, so a programme that
                // began before the window is clipped at the left edge.
                long slotEnd = Math.min(video.programmeEnd, windowEnd);
                long width = slotEnd - cursor;
                boolean active = video.programmeStart <= now() && video.programmeEnd > now();
                String title = (active ? "NOW  ·  " : "") + video.programmeTitle;
                String programRange = format(video.programmeStart) + " – " + format(video.programmeEnd);
                View.OnClickListener selectProgramme = view ->
                        pressTitle(channelIndex, "program:" + channelIndex + ":" + video.programmeStart);
                Button program = new ProgrammeCell(title, programRange, selectProgramme);
                // The tag is read by refreshGuideSelection, focusSelectedGuideCell and the focus
                // restore after a render.
                program.setTag(new long[]{channel, video.programmeStart, video.programmeEnd});
                programButtons.add(program);
                program.setOnFocusChangeListener((view, focused) -> {
                    if (focused) focusTune(channelIndex);
                });
                program.setOnHoverListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) view.requestFocusFromTouch();
                    return false;
                });
                program.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                program.setMaxLines(2);
                program.setEllipsize(TextUtils.TruncateAt.END);
                program.setTextSize(12);
                program.setPadding(dp(6), 0, dp(6), 0);
                program.setBackground(controlBackground(active && channel == selected));
                int widthPx = Math.max(1, Math.round(timelineWidth * width / 7200f));
                rowLayout.addView(program,
                        new LinearLayout.LayoutParams(widthPx, dp(64)));
                cursor = slotEnd;
            }
        }

        // Focus and scroll are restored after layout so the cells have positions; a newer render,
        // or leaving the guide meanwhile, cancels this step.
        vertical.post(() -> {
            if (renderId != guideRenderGeneration) return;
            if (homeScreen || fullScreen) {
                rebuildingGuide = false;
                return;
            }
            // Requesting focus fires the cells' focus listeners, so rebuildingGuide is held true
            // to keep focusTune from retuning.
            rebuildingGuide = true;
            boolean restored = false;
            if (restoreSelectedCell) {
                focusSelectedGuideCell();
            } else if (!previousFocusId.isEmpty()) {
                // The old focus is found by channel id and programme start. If that programme is
                // gone it falls back to the channel's button, and if the channel is gone too,
                // focus is left alone.
                int focusChannel = renderedGuideIds.indexOf(previousFocusId);
                if (focusChannel >= 0 && focusStart != Long.MIN_VALUE) {
                    for (Button cell : programButtons) {
                        long[] restoredTag = (long[]) cell.getTag();
                        if (restoredTag[0] == focusChannel && restoredTag[1] == focusStart) {
                            cell.requestFocus();
                            restored = true;
                            break;
                        }
                    }
                }
                if (!restored && focusChannel >= 0 && focusChannel < channelButtons.size()) {
                    channelButtons.get(focusChannel).requestFocus();
                }
            }
            // Scroll is restored only when the selected cell was not explicitly requested, since
            // focusing that cell scrolls to it by itself.
            if (!restoreSelectedCell) {
                vertical.scrollTo(0, previousViewport.restore(renderedGuideIds,
                        verticalScroll, dp(28), dp(68)));
                horizontal.scrollTo(horizontalScroll, 0);
            }
            rebuildingGuide = false;
            Log.i("DALRERIO", "Guide restored channel=" + store.channels.get(selected).id +
                    " scrollY=" + vertical.getScrollY() + " refresh=" + renderId);
        });
    }

    /**
     * Focuses the selected channel's on-air cell, or its channel button when no cell is on air,
     * then restores the horizontal scroll that focusing may have moved.
     */
    private void focusSelectedGuideCell() {
        if (guide == null || homeScreen || fullScreen) return;
        int preservedHorizontalScroll = guideHorizontal == null ? 0 : guideHorizontal.getScrollX();
        for (Button cell : programButtons) {
            long[] tag = (long[]) cell.getTag();
            if (tag[0] == selected && tag[1] <= now() && tag[2] > now()) {
                cell.requestFocus();
                if (guideHorizontal != null) guideHorizontal.scrollTo(preservedHorizontalScroll, 0);
                return;
            }
        }
        if (selected >= 0 && selected < channelButtons.size()) channelButtons.get(selected).requestFocus();
    }

    /**
     * Switches between full screen and the browse layout. The flag and current screen are saved
     * first so a restart reopens the same mode.
     */
    private void setFullScreen(boolean enabled) {
        if (analytics != null) analytics.screen(enabled ? "Player" :
                homeScreen ? "Home" : "Guide", networkLanguage);
        fullScreen = enabled;
        getPreferences(MODE_PRIVATE).edit()
                .putBoolean("last_fullscreen", enabled)
                .putBoolean("last_home", homeScreen)
                .apply();
        Log.i("DALRERIO", "Fullscreen=" + enabled + " channel=" +
                store.channels.get(selected).id);
        applyViewingLayout();
        if (enabled) {
            // Full screen removes the base padding. The inset listener reads fullScreen too, so
            // later inset changes keep it at zero.
            root.setPadding(0, 0, 0, 0);
            showNowBanner();
        } else {
            // Leaving full screen cancels the banner timeout and animations and hides the banner
            // immediately. Returning to the guide refocuses the selected channel, because the
            // guide was not rebuilt while hidden.
            handler.removeCallbacks(hideNowBanner);
            bannerChannel.animate().cancel();
            bannerProgram.animate().cancel();
            nowBanner.setVisibility(View.GONE);
            root.setPadding(dp(18), dp(6), dp(18), dp(8));
            root.requestApplyInsets();
            focusSelectedAfterRender = !homeScreen;
            renderGuide();
        }
    }

    /**
     * When the system animator duration scale is 0, animations are turned off and every banner
     * animation runs instantly; any other scale keeps the given duration.
     */
    private long motion(long duration) {
        float scale = Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        return scale == 0f ? 0L : duration;
    }

    /**
     * Shows channel and programme for 5.5 s in full screen. Advertisements suppress the banner,
     * but their broadcast id is still recorded, so update() does not try again every second.
     */
    private void showNowBanner() {
        if (!fullScreen || nowBanner == null) return;
        ChannelStore.Channel channel = store.channels.get(selected);
        Schedule.Slot bannerSlot = channel.at(now());
        if (bannerSlot != null && channel.videos.get(bannerSlot.index).advertisement) {
            bannerBroadcast = channel.videos.get(bannerSlot.index).broadcastId;
            handler.removeCallbacks(hideNowBanner);
            bannerChannel.animate().cancel(); bannerProgram.animate().cancel();
            nowBanner.setVisibility(View.GONE); return;
        }
        bannerChannel.setText(channel.number + "  /  " + channel.name);
        if (bannerSlot == null) {
            bannerProgram.setText(network.clock.isSynchronized()
                    ? "Finding live TV…" : "Loading…");
            bannerBroadcast = "";
        } else {
            ChannelStore.Video video = channel.videos.get(bannerSlot.index);
            bannerProgram.setText(video.advertisement ? "Advertisement · " + video.title
                    : video.programmeTitle);
            bannerBroadcast = video.broadcastId;
        }
        nowBanner.bringToFront();
        nowBanner.setVisibility(View.VISIBLE);
        bannerChannel.animate().cancel();
        bannerProgram.animate().cancel();
        // Keeps the programme plate inside the player with 28dp on each side, but never narrower
        // than 200dp before the frame is measured.
        bannerProgram.setMaxWidth(Math.max(dp(200), playerFrame.getWidth() - dp(56)));
        // The channel line slides down from 9dp above and the programme line up from 12dp below,
        // staggered by 120 ms.
        bannerChannel.setAlpha(0f); bannerChannel.setTranslationY(-dp(9));
        bannerProgram.setAlpha(0f); bannerProgram.setTranslationY(dp(12));
        bannerChannel.animate().alpha(1f).translationY(0f).setStartDelay(0L)
                .setDuration(motion(260L)).start();
        bannerProgram.animate().alpha(1f).translationY(0f).setStartDelay(motion(120L))
                .setDuration(motion(360L)).start();
        handler.removeCallbacks(hideNowBanner);
        // Removing first keeps a single pending hide, so repeated banner requests extend the
        // timeout instead of stacking hides.
        handler.postDelayed(hideNowBanner, 5500L);
    }

    /**
     * Handles channel keys before views see them. Both key down and key up are consumed, but only
     * the first down of a press acts, so holding a key surfs one channel rather than
     * auto-repeating.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // While the recovery panel is showing, arrows and select go to normal focus navigation so
        // Refresh and Language can be reached.
        if (recoveryControlsVisible() && recoveryNavigation(code)) {
            return super.dispatchKeyEvent(event);
        }
        int channelDirection = code == KeyEvent.KEYCODE_CHANNEL_UP ? 1 :
                code == KeyEvent.KEYCODE_CHANNEL_DOWN ? -1 : 0;
        // Outside the home screen the arrow keys surf channels as well.
        if (!(!fullScreen && homeScreen) && channelDirection == 0) {
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                channelDirection = 1;
            } else if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_UP) {
                channelDirection = -1;
            }
        }
        if (channelDirection != 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getRepeatCount() == 0) surf(channelDirection);
            return true;
        }
        // In full screen, select, enter and info re-show the banner instead of clicking the
        // invisible controls.
        if (fullScreen && (code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_INFO)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getRepeatCount() == 0) showNowBanner();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs only for keys that dispatchKeyEvent passed to the framework and no focused view
     * consumed. MENU leaves full screen.
     */
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if (recoveryControlsVisible() && recoveryNavigation(code)) {
            return super.onKeyDown(code, event);
        }
        if (fullScreen && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_LEFT)) {
            if (event.getRepeatCount() == 0) surf(-1);
            return true;
        }
        if (fullScreen && (code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.getRepeatCount() == 0) surf(1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_CHANNEL_UP) { surf(1); return true; }
        if (code == KeyEvent.KEYCODE_CHANNEL_DOWN) { surf(-1); return true; }
        if (fullScreen && code == KeyEvent.KEYCODE_MENU) { setFullScreen(false); return true; }
        return super.onKeyDown(code, event);
    }

    /**
     * isShown also requires every ancestor to be visible, so a panel inside a hidden player frame
     * does not count.
     */
    private boolean recoveryControlsVisible() {
        return empty != null && empty.isShown();
    }

    private boolean recoveryNavigation(int code) {
        return code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * Shows the recovery panel and moves focus to Refresh, but only when the window has focus and
     * the panel does not already hold it, to avoid fighting the user's navigation.
     */
    private void showRecovery() {
        empty.setVisibility(View.VISIBLE);
        recoveryRefresh.setFocusableInTouchMode(true);
        if (hasWindowFocus() && !empty.hasFocus()) recoveryRefresh.requestFocus();
    }

    /**
     * Back steps out one level: full screen to browse, guide to home, home to the default finish.
     * On home, focus goes to the resume button after the layout change has been posted.
     */
    @Override public void onBackPressed() {
        if (fullScreen) {
            setFullScreen(false);
            if (homeScreen && resumeWatching != null) {
                resumeWatching.post(() -> resumeWatching.requestFocusFromTouch());
            }
        } else if (!homeScreen) showScreen(true);
        else super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("fullscreen", fullScreen);
        state.putBoolean("home", homeScreen);
    }

    /**
     * Removing before posting guarantees a single ticker loop even after repeated resumes.
     */
    @Override protected void onResume() {
        super.onResume();
        active = true;
        if (player != null) player.onResume();
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        if (appUpdater != null) appUpdater.resume();
    }

    /**
     * The channel is saved synchronously before the process may be stopped. The generation bump
     * cancels pending resolves and retries, and clearing loadedId makes resume reload the live
     * position instead of continuing from a paused one.
     */
    @Override protected void onPause() {
        rememberChannel(true);
        if (appUpdater != null) appUpdater.pause();
        active = false;
        generation++;
        nativeVideo.stopPlayback();
        handler.removeCallbacks(ticker);
        if (player != null) {
            // The page's player is paused only if it reported ready, since the player object is
            // undefined before onReady.
            player.evaluateJavascript("if(window.ready)player.pauseVideo()", null);
            player.onPause();
            loadedId = "";
        }
        super.onPause();
    }

    /**
     * Release order: helpers, then executors with shutdownNow, which interrupts running tasks,
     * then every queued handler message, and the players last.
     */
    @Override protected void onDestroy() {
        if (analytics != null) analytics.close();
        if (appUpdater != null) appUpdater.close();
        if (metadataProxy != null) metadataProxy.close();
        if (playbackRelay != null) playbackRelay.close();
        refillHints.shutdownNow();
        worker.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        if (nativeVideo != null) nativeVideo.release();
        if (player != null) player.destroy();
        super.onDestroy();
    }

    /**
     * Tells the server a channel needs programming. If the server reports a current broadcast
     * while the channel still shows nothing here, a full lineup fetch is forced at once.
     */
    private void requestRefill(String channelId, boolean enabling) {
        long nowElapsed = SystemClock.elapsedRealtime();
        // Off-air hints from update() repeat for the same channel at most every five seconds;
        // tune() passes enabling to skip this.
        if (!enabling && channelId.equals(refillHintChannel) && nowElapsed - refillHintAt < 5_000L) {
            return;
        }
        refillHintChannel = channelId;
        refillHintAt = nowElapsed;
        refillHints.execute(() -> {
            try {
                JSONObject response = network.now(channelId);
                JSONObject current = response.optJSONObject("current");
                if (current == null) {
                    return;
                }
                // The fetch is forced only if the hinted channel is still selected and still has
                // no local slot; otherwise the hint's answer is not needed.
                handler.post(() -> {
                    if (isDestroyed() || store.channels.isEmpty() ||
                            !store.channels.get(selected).id.equals(channelId) ||
                            store.channels.get(selected).at(now()) != null) {
                        return;
                    }
                    // Resetting the timestamp also releases the throttle for later unforced syncs.
                    lastNetworkFetch = 0;
                    syncNetwork(true);
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * An explicit user choice overrides any restore in progress, so a late fetch cannot jump back
     * to the saved channel.
     */
    private void cancelPendingSelection() {
        restoringChannelId = "";
        pendingChannelId = "";
        pendingFullscreen = false;
    }

    /**
     * Saves the selected channel by index, by id and per language. synchronous uses commit for
     * onPause; other calls use apply and are skipped while paused.
     */
    private void rememberChannel(boolean synchronous) {
        if (!active && !synchronous) return;
        // Nothing is saved before a lineup in the current language is in the store, which happens
        // just after a language switch until its fetch lands.
        if (store == null || store.channels.isEmpty()
                || !networkLanguage.equals(storeLanguage)) return;
        // Clamped so a stale index still names a real channel: with 10 channels, selected 12 saves
        // index 9's id.
        int safeIndex = Math.max(0, Math.min(selected, store.channels.size() - 1));
        String target = store.channels.get(safeIndex).id;
        if (!ChannelMemory.canRemember(target, network.clock.isSynchronized(),
                restoringChannelId)) return;
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit()
                .putInt("channel", selected)
                .putString("selected_channel_id", target)
                .putString("selected_channel_language", networkLanguage)
                .putString("last_channel_" + networkLanguage, target)
                .putString("network_language", networkLanguage);
        if (synchronous) editor.commit(); else editor.apply();
    }

    /**
     * Fetches the lineup page for the current language, category and cursor, then reselects a
     * channel in the new list. networkBusy allows one request at a time.
     */
    private void syncNetwork(boolean force) {
        // A selected channel with nothing on air shortens the unforced throttle from 30 s to 3 s,
        // so programming arriving for it is picked up quickly.
        boolean offAir = store != null && !store.channels.isEmpty() &&
                store.channels.get(selected).at(now()) == null;
        if (networkBusy || isDestroyed() || (!force && SystemClock.elapsedRealtime()
                - lastNetworkFetch < (offAir ? 3000 : 30_000))) return;
        networkBusy = true;
        lastNetworkFetch = SystemClock.elapsedRealtime();
        String language = networkLanguage, category = networkCategory;
        String requestedPending = pendingChannelId;
        // Pins the fetch to a channel: the pending restore id if there is one, otherwise the
        // selected id. During a page change, the possibly empty pending id is used instead, so the
        // page isn't pulled back to the current channel.
        String requestedChannelId = requestedPending.isEmpty()
                && pendingPageEdge == 0 && !pageChangeRequested
                ? store.channels.get(selected).id : requestedPending;
        int cursor = networkCursor;
        worker.execute(() -> {
            try {
                // The response is cached before the snapshot check, with the language it actually
                // holds, so onCreate's language comparison can use it on the next start.
                JSONObject raw = network.fetch(language, category, cursor, requestedChannelId);
                String responseLanguage = raw.optString("languageCode", language);
                raw.put("languageCode", responseLanguage);
                network.cache(raw);
                handler.post(() -> {
                    networkBusy = false;
                    if (isDestroyed()) return;
                    // If language, category, cursor or pending id changed while fetching, the
                    // result is discarded and a fresh fetch starts; networkBusy is already
                    // cleared, so it can run.
                    if (!language.equals(networkLanguage)
                            || !category.equals(networkCategory)
                            || cursor != networkCursor
                            || !requestedPending.equals(pendingChannelId)) {
                        syncNetwork(true);
                        return;
                    }
                    try {
                        // Selection is resolved in increasing priority: index 0, the first channel
                        // in the previous channel's category, the same channel id, the page edge
                        // for surfing, the remembered id when the previous entry was a
                        // placeholder, and finally the pending restore id.
                        ChannelStore.Channel previous = store.channels.get(Math.max(0,
                                Math.min(selected, store.channels.size() - 1)));
                        String id = previous.id, previousCategory = previous.category;
                        networkLanguage = responseLanguage;
                        store.applyPublished(raw);
                        storeLanguage = responseLanguage;
                        selected = 0;
                        for (int i = 0; i < store.channels.size(); i++) {
                            if (store.channels.get(i).category.equals(previousCategory)) {
                                selected = i; break;
                            }
                        }
                        for (int i = 0; i < store.channels.size(); i++) {
                            if (store.channels.get(i).id.equals(id)) { selected = i; break; }
                        }
                        // Forward surfing lands on the new page's first channel and backward
                        // surfing on its last, for example index 49 on a full page.
                        if (pendingPageEdge != 0) {
                            selected = pendingPageEdge > 0 ? 0 :
                                    store.channels.size() - 1;
                            pendingPageEdge = 0;
                        }
                        String remembered = getPreferences(MODE_PRIVATE)
                                .getString("selected_channel_id", "");
                        // "pending" and "offair" are ids that ChannelMemory.real can reject, so a
                        // placeholder selection falls back to the last saved real channel.
                        if (id.equals("pending") || id.equals("offair")) {
                            for (int i = 0; i < store.channels.size(); i++) {
                                if (store.channels.get(i).id.equals(remembered)) {
                                    selected = i; break;
                                }
                            }
                        }
                        if (!requestedPending.isEmpty()) {
                            boolean restored = false;
                            for (int i = 0; i < store.channels.size(); i++) {
                                if (store.channels.get(i).id.equals(requestedPending)) {
                                    selected = i; restored = true; break;
                                }
                            }
                            // A restore ends once its channel is found or once a real channel is
                            // selected. Otherwise the ids stay set and the next fetch asks again.
                            boolean actualChannelLoaded =
                                    ChannelMemory.real(store.channels.get(selected).id);
                            if (restored || actualChannelLoaded) {
                                pendingChannelId = "";
                                restoringChannelId = "";
                            }
                            // Playback is reloaded after a restore, since the index may now point
                            // to a different channel.
                            loadedId = "";
                            loadedStart = Long.MIN_VALUE;
                            Log.i("DALRERIO",
                                    "Last channel restore requested=" + requestedPending +
                                            " selected=" + store.channels.get(selected).id +
                                            " found=" + restored);
                        }
                        pageChangeRequested = false;
                        // The server may adjust the cursor, for example past the last page; the
                        // adjusted value is stored and used for later paging.
                        networkCursor = raw.optInt("cursor", cursor);
                        getPreferences(MODE_PRIVATE).edit().putInt("network_cursor", networkCursor).apply();
                        rememberChannel(false);
                        networkRevision = raw.getLong("scheduleRevision");
                        networkTotalChannels = raw.optInt("totalChannels", store.channels.size());
                        networkLanguages = raw.getJSONArray("languages");
                        networkCategories = raw.optJSONArray("categories");
                        if (networkCategories == null) networkCategories = new JSONArray();
                        // A null nextCursor marks the last page, which surf() and manage() read as
                        // no next page.
                        nextNetworkCursor = raw.isNull("nextCursor") ? -1 : raw.getInt("nextCursor");
                        networkError = "";
                        Log.i("DALRERIO", "Published lineup revision=" + networkRevision + " language=" +
                                language + " channels=" + store.channels.size() + " cursor=" +
                                cursor + " serverTimeUtc=" + raw.getString("serverTimeUtc"));
                        // Views are refreshed only while active; in the background onResume's
                        // ticker shows the new lineup, and a pending full-screen request waits
                        // until then.
                        if (active) { update(); renderGuide();
                            if (homeBrowser != null) {
                                homeBrowser.update(homeChannels, networkLanguage,
                                        store.channels.get(selected).id);
                            }
                            loadHomeChannels(false);
                            if (pendingFullscreen) {
                                pendingFullscreen = false; setFullScreen(true);
                            }
                        }
                    } catch (Exception invalid) {
                        // A response that can't be read leaves the previous lineup in place; the
                        // error shows in feedback and the next tick retries after the throttle.
                        networkError = "Published lineup could not be read. Retrying shortly.";
                        Log.w("DALRERIO", "Invalid published lineup: " + invalid.getClass().getSimpleName());
                    }
                });
            } catch (Exception failure) {
                // Network failure clears networkBusy so the ticker retries after the throttle, and
                // the reason is shown right away.
                handler.post(() -> {
                    networkBusy = false;
                    if (isDestroyed()) return;
                    networkError = "Network unavailable. Retrying the published schedule…";
                    Log.w("DALRERIO", "Schedule fetch failed: " + failure.getClass().getSimpleName());
                    if (feedback != null) setText(feedback, networkError);
                });
            }
        });
    }

    /**
     * Network menu. The Next and Previous entries are optional, so rows after the first three are
     * matched by label rather than position.
     */
    private void manage() {
        ArrayList<String> options = new ArrayList<>();
        options.add("Language: " + LanguageNames.display(networkLanguage));
        options.add("Category: " + (networkCategory.isEmpty() ? "All categories" : networkCategory));
        options.add("Refresh published lineup");
        if (nextNetworkCursor >= 0) options.add("Next50 channels");
        if (networkCursor > 0) options.add("Previous50 channels");
        options.add("App updates");
        options.add("Network status");
        options.add("Manage programming on livetv.example");
        new AlertDialog.Builder(this)
                .setTitle("DALRERIO Network")
                .setItems(options.toArray(new String[0]), (dialog, choice) -> {
                    String option = options.get(choice);
                    if (choice == 0) chooseLanguage();
                    else if (choice == 1) chooseCategory();
                    else if (choice == 2) { syncNetwork(true); }
                    else if (option.equals("Next50 channels")) {
                        networkCursor = nextNetworkCursor; networkPageChanged();
                    } else if (option.equals("Previous50 channels")) {
                        networkCursor = Math.max(0, networkCursor - 50);
                        networkPageChanged();
                    }
                    else if (option.equals("App updates")) appUpdater.check(true);
                    else if (option.equals("Network status")) {
                        message("Published network", "API: https://livetv.example/api/v1" +
                                "\nRevision: " + networkRevision + "\nLanguage: " +
                                LanguageNames.display(networkLanguage) +
                                "\nClock: " + (network.clock.isSynchronized()
                                ? "Server UTC, advanced by monotonic clock"
                                : "Waiting for server time") + "\nSchedules never loop or shuffle on this device.");
                    } else {
                        try { startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://livetv.example/admin"))); }
                        catch (Exception ignored) { message("Network management",
                                "Open https://livetv.example/admin on your computer."); }
                    }
                }).setNegativeButton("Close", null).show();
    }

    /**
     * Switches between home and guide. homeScreen is set before leaving full screen so
     * setFullScreen saves and focuses for the new screen.
     */
    private void showScreen(boolean showHome) {
        if (analytics != null) analytics.screen(showHome ? "Home" : "Guide",
                networkLanguage);
        homeScreen = showHome;
        getPreferences(MODE_PRIVATE).edit().putBoolean("last_home", showHome).apply();
        if (fullScreen) setFullScreen(false);
        applyViewingLayout();
        homeTab.setBackground(controlBackground(showHome));
        guideTab.setBackground(controlBackground(!showHome));
        Log.i("DALRERIO", "Browse screen=" + (showHome ? "home" : "guide") +
                " channel=" + store.channels.get(selected).id);
        if (showHome) { loadHomeChannels(false); homeBrowser.restoreFocus(); }
        else renderGuide();
    }

    /**
     * A channel picked on the home screen is tuned directly when the current page is unfiltered
     * and holds it. Otherwise the first unfiltered page is fetched with that id pinned, and
     * syncNetwork enters full screen once the channel is selected.
     */
    private void chooseHomeChannel(String channelId) {
        cancelPendingSelection();
        if (networkCategory.isEmpty()) {
            for (int i = 0; i < store.channels.size(); i++) {
                if (store.channels.get(i).id.equals(channelId)) {
                    tune(i, true); setFullScreen(true); return;
                }
            }
        }
        pendingChannelId = channelId;
        pendingFullscreen = true;
        networkCategory = "";
        networkCursor = 0;
        getPreferences(MODE_PRIVATE).edit().putString("network_category", "")
                .putInt("network_cursor", 0).apply();
        syncNetwork(true);
    }

    private JSONArray homeChannels = new JSONArray();
    /**
     * Same overflow-safe sentinel as lastNetworkFetch, so the first unforced home fetch is never
     * throttled.
     */
    private long lastHomeFetch = -4611686018427387904L;
    /**
     * Network-clock millisecond at which a home row's current programme ends; a fetch happens once
     * per minute or as soon as this passes, whichever comes first.
     */
    private long homeNextChange = Long.MAX_VALUE;
    private boolean homeBusy;

    /**
     * Loads the home browser's channel rows for the current language. homeBusy keeps a single
     * request in flight, and even a forced call returns early while one is running.
     */
    private void loadHomeChannels(boolean force) {
        if (homeBrowser == null || homeBusy) return;
        if (!force && SystemClock.elapsedRealtime() - lastHomeFetch < 60_000L &&
                network.clock.nowMillis() < homeNextChange) return;
        homeBusy = true;
        lastHomeFetch = SystemClock.elapsedRealtime();
        String language = networkLanguage;
        homeBrowser.loading(language);
        worker.execute(() -> {
            try {
                JSONArray channels = network.channels(language).getJSONArray("items");
                handler.post(() -> {
                    homeBusy = false;
                    if (isDestroyed()) return;
                    // A result for a language no longer selected is thrown away and a forced fetch
                    // for the current language starts.
                    if (!language.equals(networkLanguage)) { loadHomeChannels(true); return; }
                    homeChannels = channels;
                    // Next refresh is the earlier of one minute from now and one second after the
                    // first current programme to end. Example: a programme ending 20 s from now
                    // sets it 21 s ahead.
                    homeNextChange = network.clock.nowMillis() + 60_000L;
                    for (int i = 0; i < channels.length(); i++) {
                        try {
                            long end = Instant.parse(channels.getJSONObject(i)
                                    .getJSONObject("current").getString("endsAtUtc"))
                                    .toEpochMilli();
                            if (end > network.clock.nowMillis()) {
                                homeNextChange = Math.min(homeNextChange, end + 1000L);
                            }
                        } catch (Exception ignored) { }
                    }
                    // Rows are cached per language so onCreate can show them before the network
                    // answers.
                    getSharedPreferences("dalrerio_home", MODE_PRIVATE).edit()
                            .putString("channels_" + networkLanguage, channels.toString()).apply();
                    homeBrowser.update(homeChannels, networkLanguage,
                            store.channels.get(selected).id);
                });
            } catch (Exception failure) {
                handler.post(() -> {
                    homeBusy = false;
                    if (homeBrowser != null) homeBrowser.error();
                });
            }
        });
    }

    /**
     * Lays out the three modes. Full screen hides everything but the player. The guide gives the
     * hero weight 1.25 and the player 1.2. Home preview mode shrinks the hero to a 92dp strip with
     * a 164dp thumbnail and trims its details.
     */
    private void applyViewingLayout() {
        boolean half = homeScreen && !fullScreen;
        hero.setVisibility(View.VISIBLE);
        header.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        guide.setVisibility(!fullScreen && !homeScreen ? View.VISIBLE : View.GONE);
        if (homeBrowser != null) {
            homeBrowser.setVisibility(!fullScreen && homeScreen ? View.VISIBLE : View.GONE);
            homeBrowser.compactHeader(half);
        }
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) hero.getLayoutParams();
        // Fixed size with weight 0 in preview mode, weighted with zero base size otherwise; both
        // fields must change together or the weight would add to the fixed height.
        layout.height = half ? dp(92) : 0; layout.weight = half ? 0 : 1.25f;
        hero.setLayoutParams(layout);
        LinearLayout.LayoutParams videoLayout = (LinearLayout.LayoutParams) playerFrame.getLayoutParams();
        videoLayout.width = half ? dp(164) : 0; videoLayout.weight = half ? 0 : 1.2f;
        playerFrame.setLayoutParams(videoLayout);
        information.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        information.setPadding(dp(half ? 14 : 22), half ? 0 : dp(5), 0, 0);
        channelName.setTextSize(half ? 12 : 14);
        programTitle.setTextSize(half ? 16 : 22);
        programTitle.setMaxLines(half ? 1 : 2);
        programTime.setVisibility(half ? View.GONE : View.VISIBLE);
        progress.setVisibility(half ? View.GONE : View.VISIBLE);
        nextTitle.setVisibility(half ? View.GONE : View.VISIBLE);
        feedback.setVisibility(half ? View.GONE : View.VISIBLE);
        goLiveButton.setVisibility(half ? View.GONE : View.VISIBLE);
        resumeWatching.setText(half ? "Return to full screen" : "Watch full screen");
        homePreviewAction.setVisibility(half ? View.VISIBLE : View.GONE);
        empty.setPadding(dp(half ? 8 : 24), dp(half ? 8 : 16), dp(half ? 8 : 24), dp(half ? 8 : 16));
        emptyTitle.setTextSize(half ? 14 : 22);
        emptyExplanation.setVisibility(half ? View.GONE : View.VISIBLE);
        ((View) recoveryRefresh.getParent()).setVisibility(half ? View.GONE : View.VISIBLE);
        nativeVideo.requestLayout();
    }

    /**
     * Applies a new page, category or language: saves them, stops playback and refetches both
     * lineup and home rows.
     */
    private void networkPageChanged() {
        pageChangeRequested = true;
        getPreferences(MODE_PRIVATE).edit().putString("network_language", networkLanguage)
                .putString("network_category", networkCategory)
                .putInt("network_cursor", networkCursor).apply();
        generation++;
        nativeVideo.stopPlayback();
        loadedId = "";
        // A forced home load still returns early while an older fetch runs; resetting the
        // timestamp lets the next ticker call fetch without waiting out the minute.
        lastHomeFetch = -4611686018427387904L;
        loadHomeChannels(true);
        syncNetwork(true);
    }

    /**
     * Row 0 stands for no filter and stores the empty category; any choice restarts from the first
     * page.
     */
    private void chooseCategory() {
        String[] categories = new String[networkCategories.length() + 1];
        categories[0] = "All categories";
        for (int i = 0; i < networkCategories.length(); i++) categories[i + 1] = networkCategories.optString(i);
        new AlertDialog.Builder(this).setTitle("Choose a category")
                .setItems(categories, (di, which) -> {
                    cancelPendingSelection();
                    networkCategory = which == 0 ? "" : categories[which];
                    networkCursor = 0;
                    networkPageChanged();
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Lists languages from the last response by native name, falling back to name. After a switch,
     * the saved channel for that language is restored, and rememberChannel stays blocked until the
     * restore finishes.
     */
    private void chooseLanguage() {
        String[] names = new String[networkLanguages.length()];
        String[] codes = new String[networkLanguages.length()];
        for (int i = 0; i < names.length; i++) {
            JSONObject language = networkLanguages.optJSONObject(i);
            names[i] = language.optString("nativeName", language.optString("name"));
            codes[i] = language.optString("code");
        }
        if (names.length == 0) {
            message("Connecting", "Wait for the published language list, then try again.");
            return;
        }
        new AlertDialog.Builder(this).setTitle("Choose your language")
                .setItems(names, (dialog, selection) -> {
                    cancelPendingSelection();
                    networkLanguage = codes[selection];
                    networkCursor = 0;
                    networkCategory = "";
                    pendingChannelId = restoringChannelId =
                            getPreferences(MODE_PRIVATE)
                                    .getString("last_channel_" + networkLanguage, "");
                    networkPageChanged();
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Padded vertical container used as the body of the editing dialogs.
     */
    private LinearLayout form() {
        LinearLayout result = column();
        result.setPadding(dp(24), dp(8), dp(24), dp(12));
        return result;
    }

    private EditText input(LinearLayout parent, String hint, String value, int type) {
        EditText edit = new EditText(this);
        edit.setTextColor(INK);
        edit.setHintTextColor(MUTED);
        edit.setTextSize(16f);
        edit.setHint(hint);
        edit.setText(value);
        edit.setInputType(type);
        parent.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        return edit;
    }

    /**
     * Does nothing once the activity is finishing or destroyed, since a dialog can't be shown for
     * a dead window and late background results may land here.
     */
    private void message(String title, String body) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(body)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Adds a named channel to the local store, up to 50, and opens its settings menu.
     */
    private void addChannel() {
        LinearLayout form = form();
        EditText name = input(form, "Channel name", "", InputType.TYPE_CLASS_TEXT);
        EditText query = input(form, "YouTube search query", "", InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add channel")
                .setView(form).setPositiveButton("Add", null).setNegativeButton("Cancel", null).create();
        // The positive button's listener is replaced after show because an AlertDialog button set
        // through the builder always dismisses. This keeps the dialog open while a validation
        // error is shown.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = name.getText().toString().trim();
            if (value.isEmpty()) { name.setError("Enter a name"); return; }
            if (store.channels.size() >= 50) { name.setError("Maximum 50 channels"); return; }
            store.channels.add(new ChannelStore.Channel(value, query.getText().toString().trim()));
            store.save(); renderGuide(); dialog.dismiss(); channelSettings(store.channels.size() - 1);
        }));
        dialog.show();
    }

    /**
     * Per-channel menu with a title numbered from 1 and zero-padded, so index 4 shows "05".
     */
    private void channelSettings(int index) {
        ChannelStore.Channel channel = store.channels.get(index);
        new AlertDialog.Builder(this)
                .setTitle(String.format(Locale.getDefault(), "%02d  %s", index + 1, channel.name))
                .setItems(new String[]{"Search YouTube", "Add a YouTube video manually",
                        "View lineup (" + channel.videos.size() + ")", "Rename / change search", "Clear this lineup"},
                        (dialog, which) -> {
                            if (which == 0) search(index);
                            else if (which == 1) manual(index);
                            else if (which == 2) viewLineup(index);
                            else if (which == 3) editChannel(index);
                            else clearLineup(index);
                        }).setNegativeButton("Close", null).show();
    }

    /**
     * Renames a channel or changes its search query. The unforced tune refreshes the labels
     * without restarting playback.
     */
    private void editChannel(int index) {
        ChannelStore.Channel channel = store.channels.get(index);
        LinearLayout form = form();
        EditText name = input(form, "Name", channel.name, InputType.TYPE_CLASS_TEXT);
        EditText query = input(form, "YouTube query", channel.query, InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Channel details").setView(form)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (name.getText().toString().trim().isEmpty()) { name.setError("Enter a name"); return; }
            channel.name = name.getText().toString().trim();
            channel.query = query.getText().toString().trim();
            store.save(); tune(selected, false); dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Stores a YouTube Data API key in the "dalrerio" preferences. An empty field leaves any saved
     * key in place, and the hint tells whether a key exists without revealing it.
     */
    private void apiKey() {
        LinearLayout form = form();
        form.addView(text("Enable YouTube Data API v3 in your Google Cloud project. "
                + "The key stays in this app's private storage and is excluded from lineup exports.", 14, MUTED, false));
        EditText key = input(form, "YouTube API key", "", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        key.setHint(getSharedPreferences("dalrerio", MODE_PRIVATE).getString("apiKey","").isEmpty()
                ? "YouTube API key" : "A key is saved. Enter a replacement.");
        new AlertDialog.Builder(this).setTitle("YouTube search setup").setView(form)
                .setPositiveButton("Save", (dialog, which) -> {
                    String value = key.getText().toString().trim();
                    if (!value.isEmpty()) getSharedPreferences("dalrerio", MODE_PRIVATE).edit().putString("apiKey", value).apply();
                }).setNeutralButton("Remove key", (dialog, which) -> getSharedPreferences("dalrerio", MODE_PRIVATE).edit().remove("apiKey").apply())
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Searches YouTube for a channel's query. The busy flag allows a single search at a time, and
     * a missing key opens the key setup instead.
     */
    private void search(int index) {
        if (busy) {
            message("Search in progress", "Please wait for the current search to finish.");
            return;
        }
        String apiKey = getSharedPreferences("dalrerio", MODE_PRIVATE).getString("apiKey", "");
        if (apiKey.isEmpty()) { apiKey(); return; }
        ChannelStore.Channel channel = store.channels.get(index);
        LinearLayout form = form();
        EditText query = input(form, "Search YouTube", channel.query, InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Search videos for " + channel.name)
                .setView(form).setPositiveButton("Search", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String text = query.getText().toString().trim();
            if (text.isEmpty()) { query.setError("Enter a search query"); return; }
            dialog.dismiss(); busy = true;
            setText(feedback, "Searching YouTube for " + text + "…");
            worker.execute(() -> {
                try {
                    ArrayList<ChannelStore.Video> results =
                            YouTubeSearch.search(text, apiKey);
                    handler.post(() -> {
                        busy = false;
                        if (isDestroyed()) return;
                        // The query is saved to the channel only after a successful search, so a
                        // failed query doesn't replace the previous one.
                        channel.query = text; store.save(); chooseResults(channel, results);
                    });
                } catch (Exception failure) {
                    handler.post(() -> {
                        busy = false;
                        message("YouTube search failed", failure.getMessage() == null
                                ? "Check your connection and API key." : failure.getMessage());
                    });
                }
            });
        }));
        dialog.show();
    }

    /**
     * Lets the user tick results, which are appended in result order rather than tick order. A
     * channel may hold at most 200 videos.
     */
    private void chooseResults(ChannelStore.Channel channel, ArrayList<ChannelStore.Video> results) {
        if (results.isEmpty()) {
            message("No playable results", "Try another query. Only embeddable videos with a known duration are included.");
            return;
        }
        String[] labels = new String[results.size()];
        boolean[] chosen = new boolean[results.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = results.get(i).title + "  ·  " + duration(results.get(i).seconds);
        }
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add videos in this order")
                .setMultiChoiceItems(labels, chosen, (d, which, checked) -> chosen[which] = checked)
                .setPositiveButton("Add to schedule", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int count = 0; for (boolean item : chosen) if (item) count++;
            if (count == 0) { dialog.setTitle("Select at least one video"); return; }
            if (channel.videos.size() + count > 200) { dialog.setTitle("Maximum 200 videos per channel"); return; }
            for (int i = 0; i < chosen.length; i++) if (chosen[i]) channel.videos.add(results.get(i));
            // Only when the channel was empty before this addition is the schedule anchored, to
            // the last half-hour boundary, so adding to an existing lineup doesn't shift it.
            if (channel.videos.size() == count) channel.epoch = Math.floorDiv(now(), 1800) * 1800L;
            store.save(); tune(selected, true); dialog.dismiss();
            message("Lineup saved", "The channel loops through these videos on a clock-based schedule."
                    + " Export this lineup to keep other devices on the same broadcast.");
        }));
        dialog.show();
    }

    /**
     * Formats lengths: 3723 s shows as "1h 02m" and 125 s as "2m 05s".
     */
    private String duration(long seconds) {
        if (seconds >= 3600) return String.format(Locale.getDefault(), "%dh %02dm", seconds / 3600, seconds % 3600 / 60);
        return String.format(Locale.getDefault(), "%dm %02ds", seconds / 60, seconds % 60);
    }

    /**
     * Accepts a bare 11-character id, a youtu.be link (path without its leading slash), a
     * youtube.com link with a v parameter, or a /embed/ or /shorts/ path. Anything else throws
     * with a message for the dialog.
     */
    private String extractId(String input) {
        String value = input.trim();
        if (value.matches("[A-Za-z0-9_-]{11}")) return value;
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        if (host == null) throw new IllegalArgumentException("Paste a YouTube link or an 11-character video ID.");
        if (host.equals("youtu.be") && uri.getPath() != null) return uri.getPath().substring(1);
        if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            String id = uri.getQueryParameter("v");
            if (id != null) return id;
            java.util.List<String> path = uri.getPathSegments();
            if (path.size() == 2 && (path.get(0).equals("embed") || path.get(0).equals("shorts"))) return path.get(1);
        }
        throw new IllegalArgumentException("Use a youtube.com or youtu.be video link.");
    }

    /**
     * Adds one video by id or link, title and exact duration; every error, including a bad link,
     * is shown on the duration field.
     */
    private void manual(int index) {
        LinearLayout form = form();
        form.addView(text("Use the video's exact duration so the channel timeline stays accurate. "
                + "Playback availability is checked by YouTube when you tune in.", 14, MUTED, false));
        EditText url = input(form, "YouTube URL or video ID", "", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        EditText title = input(form, "Program title", "", InputType.TYPE_CLASS_TEXT);
        EditText durationInput = input(form, "Duration H:MM:SS or M:SS", "", InputType.TYPE_CLASS_TEXT);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add YouTube video").setView(scroll)
                .setPositiveButton("Add", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // Needs two or three colon-separated parts; only the first may exceed 59. Example:
                // "1:02:03" gives (1 * 60 + 2) * 60 + 3 = 3723 s, and "90:00" gives 5400 s.
                String[] parts = durationInput.getText().toString().trim().split(":");
                if (parts.length < 2 || parts.length > 3) throw new IllegalArgumentException("Enter duration as M:SS or H:MM:SS");
                long seconds = 0;
                for (int i = 0; i < parts.length; i++) {
                    long part = Long.parseLong(parts[i]);
                    if (part < 0 || (i > 0 && part > 59)) throw new IllegalArgumentException("Minutes and seconds must be 0–59");
                    // The exact arithmetic throws ArithmeticException on overflow, which the catch
                    // below reports like any other input error.
                    seconds = Math.addExact(Math.multiplyExact(seconds, 60), part);
                }
                ChannelStore.Video video = new ChannelStore.Video(extractId(url.getText().toString()), title.getText().toString().trim(), seconds);
                ChannelStore.Channel channel = store.channels.get(index);
                if (channel.videos.size() >= 200) throw new IllegalArgumentException("Maximum 200 videos per channel");
                // The first video anchors the schedule to the last half-hour boundary, as in
                // chooseResults.
                if (channel.videos.isEmpty()) channel.epoch = Math.floorDiv(now(), 1800) * 1800L;
                channel.videos.add(video); store.save(); tune(selected, true); dialog.dismiss();
            } catch (Exception failure) { durationInput.setError(failure.getMessage() == null ? "Check the video details" : failure.getMessage()); }
        }));
        dialog.show();
    }

    /**
     * Lists the lineup with positions from 1; choosing one shows its details and lets it be
     * removed.
     */
    private void viewLineup(int index) {
        ChannelStore.Channel channel = store.channels.get(index);
        if (channel.videos.isEmpty()) { message("Empty lineup", "Search YouTube or add a video to schedule this channel."); return; }
        String[] labels = new String[channel.videos.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = (i + 1) + ". " + channel.videos.get(i).title + "  ·  " + duration(channel.videos.get(i).seconds);
        new AlertDialog.Builder(this).setTitle(channel.name + " · loops continuously").setItems(labels, (dialog, selection) -> {
            ChannelStore.Video video = channel.videos.get(selection);
            new AlertDialog.Builder(this).setTitle(video.title).setMessage("YouTube ID: " + video.id
                    + "\nDuration: " + duration(video.seconds) + "\nSchedule anchor: " + format(channel.epoch)
                    + "\n\nRemoving a video changes the broadcast timeline.")
                    .setPositiveButton("Keep", null).setNegativeButton("Remove video", (d, which) -> {
                        // Removal is by list position and forces a retune, because every later
                        // slot shifts.
                        channel.videos.remove(selection); store.save(); tune(selected, true);
                    }).show();
        }).setNegativeButton("Close", null).show();
    }

    /**
     * Empties the channel after confirmation and forces a retune, which leaves it without a
     * current slot.
     */
    private void clearLineup(int index) {
        ChannelStore.Channel channel = store.channels.get(index);
        new AlertDialog.Builder(this).setTitle("Clear " + channel.name + "?")
                .setMessage("This removes all videos from this channel's schedule.")
                .setPositiveButton("Clear", (dialog, which) -> { channel.videos.clear(); store.save(); tune(selected, true); })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Shares the serialized lineup through the system chooser, copies it to the clipboard, or
     * opens import.
     */
    private void transfer() {
        new AlertDialog.Builder(this).setTitle("Shared lineup")
                .setMessage("Devices stay on the same program when they use the same lineup and accurate clocks. "
                        + "Export a lineup after editing, then import it on the other devices. This prototype does not automatically distribute updates.")
                .setPositiveButton("Export", (dialog, which) -> {
                    try {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain"); share.putExtra(Intent.EXTRA_SUBJECT, "DALRERIO channel lineup");
                        share.putExtra(Intent.EXTRA_TEXT, store.serialize());
                        startActivity(Intent.createChooser(share, "Export lineup"));
                    } catch (Exception ignored) { message("Export unavailable", "No sharing app is installed. Use Copy lineup instead."); }
                }).setNeutralButton("Copy lineup", (dialog, which) -> {
                    try { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("DALRERIO lineup", store.serialize())); message("Copied", "Paste the lineup on another device using Import."); }
                    catch (Exception failure) { message("Copy failed", failure.getMessage()); }
                }).setNegativeButton("Import", (dialog, which) -> importLineup()).show();
    }

    /**
     * Replaces the whole local lineup with pasted JSON of at most 2,000,000 characters, then tunes
     * the first channel.
     */
    private void importLineup() {
        LinearLayout form = form();
        EditText json = input(form, "Paste lineup JSON", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        json.setMinLines(3); json.setMaxLines(7);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Import replaces your current lineup")
                .setView(form).setPositiveButton("Import", null).setNegativeButton("Cancel", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                String value = json.getText().toString(); if (value.length() > 2_000_000) throw new IllegalArgumentException("Lineup too large");
                // Selection is reset to 0 because the old index may not exist in the imported
                // lineup; a failed replace shows its message and keeps the dialog open.
                store.replace(value); store.save(); selected = 0; tune(selected, true); dialog.dismiss();
            } catch (Exception failure) { json.setError("Invalid lineup: " + failure.getMessage()); }
        }));
        dialog.show();
    }
}
