/*
 * Plays a scheduled stream so that it stays in step with a server clock. playStream sets up an
 * ExoPlayer with HTTP sources, merging a separate audio URL when one is given. It starts at the
 * position the schedule calls live and arms a watchdog that runs every five seconds. The player
 * listener and the watchdog share the timing fields bufferSince, lastAdvanceAt and healthySince,
 * and use them to decide when playback has joined, when to seek again and when a stall calls fail.
 * A texture transform fits the video geometry, and an overlay paints branded side pillars for
 * portrait video.
 */
package com.dalrerio.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

import java.io.IOException;
import java.util.Map;
import java.util.function.LongSupplier;

public final class BufferedVideoView extends FrameLayout {
    /**
     * Status text can arrive many times per run, but failure arrives at most once, because fail
     * sets the failed flag.
     */
    public interface Listener {
        void status(String text);

        void failure();
    }

    private final ExoPlayer engine;
    private final TextureView surface;
    private final PillarboxBranding branding;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * Replaced by the clock given to playStream; expectedPosition reads it as epoch milliseconds.
     */
    private LongSupplier serverNow = System::currentTimeMillis;
    private String videoId = "";
    /**
     * Held in seconds, while durationMs and inPointMs hold milliseconds; expectedPosition converts
     * it.
     */
    private long scheduleStart;
    private long durationMs;
    private long inPointMs;
    private int videoWidth;
    private int videoHeight;
    private long lastAdvanceAt;
    private long lastPosition;
    /**
     * Elapsed-realtime start of the current buffering stretch, or 0 when not buffering; playStream
     * seeds it so the first load counts toward the 25 s limit.
     */
    private long bufferSince;
    /**
     * Elapsed-realtime of the first observed advance since the player last left READY; 0 means no
     * healthy stretch.
     */
    private long healthySince;
    private boolean running;
    private boolean joined;
    private boolean failed;

    // Periodically checks progress, resyncs to the schedule and fails on long stalls.
    private final Runnable watchdog = new Runnable() {
        public void run() {
            if (!running) return;
            long at = SystemClock.elapsedRealtime();
            long position = engine.getCurrentPosition();
            // Only a gain of more than 200 ms counts as progress; after playStream sets
            // lastPosition to -1, any position above 199 qualifies.
            if (engine.isPlaying() && position > lastPosition + 200) {
                lastAdvanceAt = at;
                if (healthySince == 0) healthySince = at;
            } else if (engine.getPlaybackState() != Player.STATE_READY) {
                healthySince = 0;
            }
            lastPosition = position;
            // Drift correction runs only after joining; for example, position 10000 against
            // expected 15000 differs by 5000 > 4000, so it seeks.
            if (joined && engine.isPlaying() && Math.abs(position - expectedPosition()) > 4000) {
                engine.seekTo(expectedPosition());
            }
            Log.i("DALRERIO", "Playback video=" + videoId + " state=" + engine.getPlaybackState() +
                " positionMs=" + position + " bufferMs=" + engine.getTotalBufferedDuration() +
                " playing=" + engine.isPlaying());
            // Fails on buffering longer than 25 s, or on READY with no advance for over 15 s; the
            // parentheses put both under !failed.
            if (!failed && (bufferSince > 0 && at - bufferSince > 25_000
                || engine.getPlaybackState() == Player.STATE_READY && at - lastAdvanceAt > 15_000)) {
                fail();
            }
            // Reposts itself, so thresholds are checked every 5 s and a failure can come up to
            // about 5 s after a limit passes.
            handler.postDelayed(this, 5_000);
        }
    };

    public BufferedVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        surface = new TextureView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        branding = new PillarboxBranding(context);
        addView(branding, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Buffers at least 30 s and at most 90 s, needs 2 s to start and 6 s after a rebuffer,
        // with time taking priority over byte size.
        engine = new ExoPlayer.Builder(context).setLoadControl(
            new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30_000, 90_000, 2_000, 6_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
        ).build();
        engine.setVideoTextureView(surface);
        engine.addAnalyticsListener(new AnalyticsListener() {
            public void onLoadError(EventTime eventTime, LoadEventInfo loadInfo, MediaLoadData data, IOException e, boolean consumed) {
                Log.w("DALRERIO", "Media load error track=" + data.trackType + " type=" + e.getClass().getSimpleName());
            }
        });
        engine.setTrackSelectionParameters(engine.getTrackSelectionParameters().buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        engine.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(int state) {
                if (!running) return;
                long now = SystemClock.elapsedRealtime();
                // Set only at the start of a stretch, so repeated BUFFERING reports keep the
                // original time.
                if (state == Player.STATE_BUFFERING) {
                    if (bufferSince == 0) bufferSince = now;
                    if (listener != null) {
                        listener.status(joined ? "Buffering… reconnecting automatically if needed" : "Tuning in…");
                    }
                } else if (state == Player.STATE_READY) {
                    long expected = expectedPosition();
                    // Resyncs on the first READY or after a rebuffer over 6 s, and seeks only if
                    // off by more than 2 s; e.g. after an 8 s rebuffer at 40000 with 48000
                    // expected, it seeks.
                    if (!joined || bufferSince > 0 && now - bufferSince > 6_000) {
                        joined = true;
                        if (Math.abs(engine.getCurrentPosition() - expected) > 2_000) engine.seekTo(expected);
                    }
                    // Clearing bufferSince and refreshing lastAdvanceAt gives the watchdog's 15 s
                    // READY-stall window a fresh start.
                    bufferSince = 0;
                    lastAdvanceAt = now;
                }
            }

            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying && running && listener != null) listener.status("Live");
            }

            public void onPlayerError(PlaybackException error) {
                Log.w("DALRERIO", "Playback error code=" + error.errorCode);
                fail();
            }

            public void onVideoSizeChanged(VideoSize size) {
                // Scales width by pixel aspect ratio to get display width; 1440×1080 at 1.333
                // gives 1920.
                videoWidth = Math.round(size.width * size.pixelWidthHeightRatio);
                videoHeight = size.height;
                fit();
                Log.i("DALRERIO", "Video geometry width=" + videoWidth + " height=" + videoHeight);
            }
        });
        // Refits whenever the surface is laid out again at a new size.
        surface.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit());
    }

    public void setBrandingVisible(boolean visible) {
        branding.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void fit() {
        // Waits until both the video size and the view size are known.
        if (videoWidth == 0 || videoHeight == 0 || surface.getWidth() == 0 || surface.getHeight() == 0) return;
        // The texture is stretched to fill the view, so the matrix scales it back to the fitted
        // size around the centre. For a 1080×1920 video in a 1920×1080 view, scale is min(1.778,
        // 0.5625) = 0.5625. The fitted width is 607.5, giving an x scale of 0.316 and a y scale of
        // 1.
        float scale = Math.min(surface.getWidth() / (float) videoWidth, surface.getHeight() / (float) videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale((videoWidth * scale) / surface.getWidth(), (videoHeight * scale) / surface.getHeight(),
            surface.getWidth() / 2f, surface.getHeight() / 2f);
        surface.setTransform(matrix);
        // Pillars only for portrait video; the example above gives (1920 − 607.5) / 2 = 656.25 px
        // per side.
        branding.pillarWidth = videoWidth < videoHeight ? Math.max(0, (surface.getWidth() - videoWidth * scale) / 2f) : 0;
        branding.invalidate();
    }

    // Position within the media that matches the server's schedule clock.
    private long expectedPosition() {
        // With now 1,000,060,000 ms and a start of 1,000,000 s, elapsed is 60000. It is clamped to
        // [0, durationMs − 500] and offset by the in-point, so a 30 s item caps at 29500.
        long elapsed = serverNow.getAsLong() - (scheduleStart * 1000);
        return inPointMs + Math.max(0, Math.min(Math.max(0, durationMs - 500), elapsed));
    }

    private void fail() {
        // Ignored when stopped or already failed, so the listener is told once per playStream.
        if (!running || failed) return;
        failed = true;
        engine.pause();
        if (listener != null) listener.failure();
    }

    public void playStream(String id, String url, String secondaryUrl, Map<String,String> videoHeaders, Map<String,String> audioHeaders, long scheduleStartSeconds, long durationSeconds, long inPointSeconds, LongSupplier clock) {
        // Cancels any pending watchdog before resetting the state it reads.
        handler.removeCallbacks(watchdog);
        running = true;
        joined = false;
        failed = false;
        healthySince = 0;
        videoId = id;
        scheduleStart = scheduleStartSeconds;
        durationMs = durationSeconds * 1000;
        branding.pillarWidth = 0;
        branding.invalidate();
        inPointMs = inPointSeconds * 1000;
        serverNow = clock;
        lastAdvanceAt = SystemClock.elapsedRealtime();
        lastPosition = -1;
        // Treats the initial load as buffering, so a start that never reaches READY still fails
        // after 25 s.
        bufferSince = lastAdvanceAt;
        DataSource.Factory videoFactory = new DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(10_000).setReadTimeoutMs(10_000)
            .setDefaultRequestProperties(videoHeaders);
        MediaItem.Builder videoBuilder = new MediaItem.Builder().setUri(url);
        // HLS is detected from URL substrings; other URLs leave type detection to the factory.
        if (url.contains(".m3u8") || url.contains("/hls_") || url.contains("/hls/"))
            videoBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        MediaSource source = new DefaultMediaSourceFactory(videoFactory)
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(5))
            .createMediaSource(videoBuilder.build());
        if (secondaryUrl != null && !secondaryUrl.isEmpty()) {
            DataSource.Factory audioFactory = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(10_000).setReadTimeoutMs(10_000)
                .setDefaultRequestProperties(audioHeaders);
            MediaItem.Builder audioBuilder = new MediaItem.Builder().setUri(secondaryUrl);
            if (secondaryUrl.contains("/hls_") || secondaryUrl.contains(".m3u8") || secondaryUrl.contains("/hls/"))
                audioBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
            MediaSource audio = new DefaultMediaSourceFactory(audioFactory)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(5))
                .createMediaSource(audioBuilder.build());
            // Plays both sources in parallel, exposing tracks from each.
            source = new MergingMediaSource(source, audio);
        }
        // Starts at the schedule position rather than at zero.
        engine.setMediaSource(source, expectedPosition());
        engine.prepare();
        engine.play();
        handler.postDelayed(watchdog, 5_000);
    }

    /**
     * True only after more than 60 s of playback since the first advance, with no drop out of
     * READY in between.
     */
    public boolean isHealthy() {
        return running && engine.isPlaying() && healthySince > 0 &&
            SystemClock.elapsedRealtime() - healthySince > 60_000;
    }

    /**
     * Stops and clears the player but keeps it reusable for another playStream.
     */
    public void stopPlayback() {
        running = false;
        handler.removeCallbacks(watchdog);
        engine.stop();
        engine.clearMediaItems();
    }

    public void release() {
        running = false;
        // Drops every pending callback; the released player cannot be used again.
        handler.removeCallbacksAndMessages(null);
        engine.release();
    }

    private final class PillarboxBranding extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float pillarWidth;

        PillarboxBranding(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setFocusable(false);
            setClickable(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Pillars narrower than 70 px are left undrawn.
            if (pillarWidth < 70) return;
            paint.setColor(Color.rgb(13, 14, 16));
            canvas.drawRect(0, 0, pillarWidth, getHeight(), paint);
            canvas.drawRect(getWidth() - pillarWidth, 0, getWidth(), getHeight(), paint);
            float[] centers = new float[] {pillarWidth / 2, getWidth() - pillarWidth / 2};
            for (float cx : centers) {
                // The wordmark is 18% of the pillar width, capped at 42 sp; the accent bar below
                // it is 16%, capped at 36 dp.
                float wordmarkSize = Math.min(pillarWidth * 0.18f, 42 * getResources().getDisplayMetrics().scaledDensity);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
                paint.setTextSize(wordmarkSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(Color.argb(100, 247, 246, 255));
                canvas.drawText("DALRERIO", cx, getHeight() / 2f + wordmarkSize / 3f, paint);

                float mark = Math.min(pillarWidth * 0.16f, 36 * getResources().getDisplayMetrics().density);
                paint.setColor(Color.argb(110, 161, 122, 255));
                canvas.drawRoundRect(cx - mark / 2, getHeight() / 2f + wordmarkSize * 0.8f,
                    cx + mark / 2, getHeight() / 2f + wordmarkSize * 0.8f + 3 * getResources().getDisplayMetrics().density, 2, 2, paint);
            }
        }
    }
}
