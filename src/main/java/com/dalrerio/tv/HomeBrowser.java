/*
 * Builds the home screen view: a heading, a sideways-scrolling row of category tabs, a status line
 * and a vertical list of horizontal RecyclerView rails of channel cards. Callers call loading()
 * when a fetch starts, then update() with the channel array or error() on failure. update() and
 * setCategory() lead to renderChannels(), which filters channels through ProgrammePolicy and
 * CategoryGroups, sorts them by number and rebuilds the rails. Each rail's scroll state is saved
 * under its tag and restored across rebuilds. Focused and clicked cards store their channel id so
 * restoreFocus() can return to them, and a click reports the id to the Listener.
 */
package com.dalrerio.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen browser: a row of category tabs above vertical rails of live channel cards, one rail
 * per section. Tab, rail and focus choices are kept in the "dalrerio_home" preferences per language,
 * so a language change restores its own category.
 */
public final class HomeBrowser extends LinearLayout {
    /**
     * Receives the id of the card the user clicked, after that id has been saved as the last
     * channel for the current language and category.
     */
    public interface Listener { void tune(String id); }

    /**
     * INK is used for strong text and MUTED for secondary text. ACCENT colors the focus stroke and
     * the tab icons, and CELL fills idle tabs and cards and stands in for missing artwork.
     */
    private static final int INK = Color.rgb(247, 246, 255), MUTED = Color.rgb(181, 183, 206), ACCENT = Color.rgb(161, 122, 255), CELL = Color.rgb(17, 22, 46);
    /**
     * Sets the tab order and is the whitelist setCategory checks, so any other name becomes "All".
     */
    private static final String[] CATEGORIES = {"All", "Entertainment", "News", "Music", "Sports", "Cartoons", "Anime", "Kids", "Movies", "Movie Documentaries", "Food", "Travel"};
    private final Listener listener;
    private final TextView heading;
    private final TextView status;
    private final LinearLayout tabs;
    private final LinearLayout content;
    /**
     * Layout-manager states keyed "rail:<section>", filled just before each rebuild so that a rail
     * with the same section keeps its scroll offset.
     */
    private final HashMap<String, Parcelable> railStates = new HashMap<>();
    private final ArrayList<View> categoryViews = new ArrayList<>();
    private ScrollView list;
    private JSONArray channels = new JSONArray();
    /**
     * Last positive height of the scroll view, which rail heights are derived from; it is zero
     * until the first layout.
     */
    private int viewportHeight;
    /**
     * selected is the id of the playing channel, which gets the highlighted card background;
     * dataIdentity is the JSON text of the last update, used to detect repeated data.
     */
    private String category = "All", selected = "", language = "", dataIdentity = "";

    public HomeBrowser(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        heading = text("Browse your channels", 17, true);
        addView(heading, new LayoutParams(-1, dp(30)));
        HorizontalScrollView categoryScroller = new HorizontalScrollView(context);
        categoryScroller.setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        categoryScroller.addView(tabs);
        addView(categoryScroller, new LayoutParams(-1, dp(57)));
        // Each tab's tag is its category name, which styleTabs and restoreChannelFocus compare
        // against category.
        for (String item : CATEGORIES) {
            LinearLayout tab = new LinearLayout(context); tab.setOrientation(HORIZONTAL); tab.setGravity(Gravity.CENTER_VERTICAL); tab.setPadding(dp(12),0,dp(12),0);
            tab.setFocusable(true); tab.setClickable(true); tab.setContentDescription(item + " channels");
            tab.addView(new CategoryIcon(context, item), new LayoutParams(dp(24), dp(24)));
            TextView label = text(item, 13, true);
            LayoutParams labelParams = new LayoutParams(-2, -1); labelParams.leftMargin = dp(9); tab.addView(label, labelParams);
            LayoutParams tabParams = new LayoutParams(-2, dp(46)); tabParams.rightMargin = dp(8); tabs.addView(tab, tabParams);
            tab.setTag(item); categoryViews.add(tab); tab.setOnClickListener(v -> setCategory(item));
            // A hover entering the tab moves focus to it, so a pointer behaves like D-pad focus;
            // returning false leaves the hover event unconsumed.
            tab.setOnHoverListener((view,event)->{if(event.getAction()==MotionEvent.ACTION_HOVER_ENTER)view.requestFocusFromTouch();return false;});
            // Restyles every tab, because focus leaving one tab and entering another must move the
            // stroke.
            tab.setOnFocusChangeListener((v,focused)->{styleTabs();});
        }
        status = text("Fetching channels in your language…", 12, false); addView(status, new LayoutParams(-1, dp(26)));
        // Rail heights depend on viewportHeight, so any real change of the list height triggers a
        // rebuild, posted so it runs after the current layout pass.
        list = new ScrollView(context); list.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{int height=b-t; if(height>0&&height!=viewportHeight){viewportHeight=height;post(this::renderChannels);}});
        list.setFillViewport(true); content = new LinearLayout(context); content.setOrientation(VERTICAL); content.setPadding(0,0,0,dp(12)); list.addView(content);
        // Zero height with weight 1 gives the list all height left after the heading, tabs and
        // status.
        addView(list, new LayoutParams(-1, 0, 1));
        styleTabs();
    }
    /**
     * Converts dp to pixels with the screen density; at density 2.0, dp(57) is 114 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sp, boolean strong) {
        TextView view = new TextView(getContext()); view.setText(value); view.setTextColor(strong ? INK : MUTED); view.setTextSize(sp); view.setGravity(Gravity.CENTER_VERTICAL);
        if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view;
    }
    /**
     * Focus wins over selection: a focused view gets the dark purple fill and a 2dp ACCENT stroke,
     * an active one the lighter blue fill, and any other CELL.
     */
    private GradientDrawable shape(boolean active, boolean focused) {
        GradientDrawable value = new GradientDrawable(); value.setColor(focused ? Color.rgb(43,32,75) : active ? Color.rgb(28,36,64) : CELL); value.setCornerRadius(dp(6));
        if (focused) value.setStroke(dp(2), ACCENT); return value;
    }
    private void styleTabs() { for (View tab : categoryViews) { tab.setSelected(category.equals(tab.getTag())); tab.setBackground(shape(tab.isSelected(), tab.hasFocus())); } }
    /**
     * Dropping older saved states here still lets renderChannels save the rails now on screen. As
     * a result, a section shown in both the old and the new category keeps its scroll position.
     */
    public void setCategory(String value) {
        railStates.clear();
        category = Arrays.asList(CATEGORIES).contains(value) ? value : "All";
        getContext().getSharedPreferences("dalrerio_home", Context.MODE_PRIVATE).edit().putString("category_" + language, category).apply();
        styleTabs(); renderChannels();
    }
    /**
     * Hiding the heading and status makes the list taller, and its layout listener then rebuilds
     * the rails at the new height.
     */
    public void compactHeader(boolean compact){ heading.setVisibility(compact ? GONE : VISIBLE); status.setVisibility(compact ? GONE : VISIBLE); }
    public String category() { return category; }
    /**
     * Uses the card last focused or clicked for this language and category, falling back to the
     * playing channel's id.
     */
    public void restoreFocus() { SharedPreferences preferences = getContext().getSharedPreferences("dalrerio_home", Context.MODE_PRIVATE); restoreChannelFocus(preferences.getString("channel_" + language + "_" + category, selected)); }
    /**
     * Tries three things in turn: a bound card with this tag, then a card in any rail's adapter,
     * and finally the tab of the current category.
     */
    private void restoreChannelFocus(String id) { View view = content.findViewWithTag(id); if (view != null) { view.requestFocus(); return; }
        for (int index = 0; index < content.getChildCount(); index++) { View candidate = content.getChildAt(index); if (!(candidate instanceof RecyclerView)) continue; RecyclerView rail = (RecyclerView) candidate;
            Posters posters = (Posters) rail.getAdapter(); if (posters == null) continue;
            // The card's view does not exist until the rail lays out after scrollToPosition, so
            // the focus request is posted and looks the tag up again.
            for (int item = 0; item < posters.items.size(); item++) if (posters.items.get(item).optString("id").equals(id)) { rail.scrollToPosition(item); rail.post(() -> { View focused = rail.findViewWithTag(id); if (focused != null) focused.requestFocus(); }); return; } }
        for (View tab : categoryViews) if (category.equals(tab.getTag())) { tab.requestFocus(); break; } }
    public void update(JSONArray value, String language, String playing) {
        // The identity check compares the serialized JSON, so data that is equal but newly fetched
        // for the same language counts as unchanged.
        boolean sameLanguage = this.language.equals(language); String next = value.toString(); boolean unchanged = sameLanguage && next.equals(dataIdentity);
        // A language change reloads that language's stored category (default "All") and drops
        // scroll states from the other language.
        channels = value; this.language = language; selected = playing; dataIdentity = next; if (!sameLanguage) { railStates.clear(); category = getContext().getSharedPreferences("dalrerio_home", Context.MODE_PRIVATE).getString("category_" + language, "All"); } styleTabs();
        // For identical data only the cards are rebound, so their highlight follows the new
        // playing id while views, scroll and focus stay put.
        if (unchanged) { for (int index = 0; index < content.getChildCount(); index++) if (content.getChildAt(index) instanceof RecyclerView) ((RecyclerView) content.getChildAt(index)).getAdapter().notifyDataSetChanged(); }
        else renderChannels();
    }
    /**
     * Rails are cleared only when the language changes, so a refresh of the same language keeps
     * the old cards visible while loading.
     */
    public void loading(String language) { if(!this.language.equals(language)) { channels=new JSONArray(); content.removeAllViews(); } heading.setText("Browse · " + LanguageNames.display(language)); status.setText("Fetching channels in this language…"); }
    public void error() { status.setText("Couldn’t refresh channels. Choose Guide or try Home again."); }
    public static boolean matches(String tab, String sourceCategory) { return CategoryGroups.matches(tab, sourceCategory); }
    /**
     * The duration comes from the nested programme when present, otherwise from the object itself.
     * Missing view count and source duration are passed as -1, and a missing duration as 0.
     */
    private boolean qualified(JSONObject channel) {
        JSONObject programme = channel.optJSONObject("programme"); long duration = programme == null ? channel.optLong("durationSeconds", 0) : programme.optLong("durationSeconds", 0);
        return ProgrammePolicy.allowed(channel.optLong("viewCount", -1), channel.optLong("sourceDurationSeconds", -1), duration, channel.optBoolean("isAdvertisement"));
    }
    private void renderChannels() {
        if (content == null) return;
        // The focused card's tag is its channel id; it is captured before the views are removed so
        // focus can be put back after the rebuild.
        View focused = content.findFocus(); String focusedId = focused != null && focused.getTag() instanceof String ? (String) focused.getTag() : null;
        ArrayList<JSONObject> visible = new ArrayList<>();
        for (int index = 0; index < channels.length(); index++) {
            // Entries that are not objects, or that have no "current" object, are skipped;
            // onBindViewHolder relies on "current" being present.
            JSONObject channel = channels.optJSONObject(index); if (channel == null || channel.optJSONObject("current") == null) continue;
            if (!qualified(channel.optJSONObject("current"))) continue;
            if (matches(category, channel.optString("category"))) visible.add(channel);
        }
        // Sorts by channel number ascending; a missing number sorts as 0.
        visible.sort((a, b) -> Integer.compare(a.optInt("number"), b.optInt("number")));
        heading.setText("On now · " + LanguageNames.display(language));
        status.setText(visible.size() + " live channels · Choose a program to watch");
        // Saves each rail's scroll state under its tag before its views are thrown away.
        for (int index = 0; index < content.getChildCount(); index++) { View view = content.getChildAt(index); if (view instanceof RecyclerView) { RecyclerView rail = (RecyclerView) view; railStates.put(String.valueOf(rail.getTag()), rail.getLayoutManager().onSaveInstanceState()); } }
        content.removeAllViews();
        if (visible.isEmpty()) { content.addView(text("No live programs in this category right now.", 15, false)); return; }
        // "All" shows fixed sections in this order, ending with "More channels", which takes every
        // channel not yet placed; any other category shows one section.
        String[] sections = category.equals("All") ? new String[]{"Movies", "Entertainment", "News", "Music", "Sports", "Cartoons", "Anime", "Movie Documentaries", "Kids", "Food", "Travel", "More channels"} : new String[]{category};
        // Ensures each channel id appears in only the first section that accepts it. A channel
        // that CategoryGroups matches to both Movies and Entertainment shows only under Movies.
        HashSet<String> assigned = new HashSet<>();
        for (String section : sections) {
            ArrayList<JSONObject> sectionChannels = new ArrayList<>(); for (JSONObject channel : visible) if (!assigned.contains(channel.optString("id")) && (section.equals("More channels") || matches(section, channel.optString("category")))) { sectionChannels.add(channel); assigned.add(channel.optString("id")); }
            if (sectionChannels.isEmpty()) continue;
            TextView title = text(section.equals("Movies") ? "Movies playing now" : section, 17, true); LayoutParams params = new LayoutParams(-1, dp(30)); params.topMargin = dp(8); content.addView(title, params);
            RecyclerView rail = new RecyclerView(getContext()); rail.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false)); rail.setClipToPadding(false); rail.setPadding(dp(5),dp(6),dp(12),dp(10)); rail.setItemAnimator(null); rail.setTag("rail:" + section);
            // Poster sections use narrow 130dp cards; the rest use 218dp cards.
            boolean poster = section.equals("Movies") || section.equals("Cartoons") || section.equals("Anime") || section.equals("Kids");
            // At density 2 with viewportHeight 600 px, the cap is max(260, 600-76) = 524. A poster
            // rail is then min(504, 524) = 504 px with 370 px artwork, and a wide rail is 384 px
            // with 250 px artwork. A height of 0 yields 260 px rails.
            int railHeight = Math.min(dp(poster ? 252 : 192), Math.max(dp(130), viewportHeight - dp(38))); int artworkHeight = Math.max(dp(63), railHeight - dp(67));
            rail.setAdapter(new Posters(sectionChannels, poster, artworkHeight)); Parcelable previous = railStates.get("rail:" + section); if (previous != null) rail.getLayoutManager().onRestoreInstanceState(previous);
            content.addView(rail, new LayoutParams(-1, railHeight));
        }
        // Posted so the new rails have been laid out before focus is looked for.
        if (focusedId != null) post(() -> restoreChannelFocus(focusedId));
    }

    /**
     * Binds one rail's fixed, sorted channel list to cards; restoreChannelFocus also searches
     * items by id.
     */
    private final class Posters extends RecyclerView.Adapter<PosterHolder> {
        private final ArrayList<JSONObject> items; private final boolean poster; private final int artworkHeight;
        Posters(ArrayList<JSONObject> items, boolean poster, int artworkHeight) { this.items = items; this.poster = poster; this.artworkHeight = artworkHeight; }
        @Override public int getItemCount() { return items.size(); }
        @NonNull @Override public PosterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { return new PosterHolder(poster, artworkHeight); }
        @Override public void onBindViewHolder(@NonNull PosterHolder holder, int index) {
            // When "current" has no nested programme, its own fields serve as the programme.
            JSONObject channel = items.get(index); JSONObject current = channel.optJSONObject("current"); JSONObject programme = current.optJSONObject("programme"); if (programme == null) programme = current;
            // The name falls back from displayName to name, and the image from the programme
            // thumbnail to the current thumbnail.
            final String id = channel.optString("id"); String channelName = channel.optString("displayName", channel.optString("name")); String title = programme.optString("title"); String image = programme.optString("thumbnail", current.optString("thumbnail"));
            // The id tag is what renderChannels captures from the focused view and what
            // restoreChannelFocus searches for.
            holder.title.setText(title); holder.channel.setText(channel.optInt("number") + " · " + channelName); holder.itemView.setTag(id);
            holder.itemView.setContentDescription("Watch channel " + channel.optInt("number") + ", " + channelName + ", " + title); holder.itemView.setBackground(shape(id.equals(selected), holder.itemView.hasFocus()));
            // Only https URLs are loaded; any other value passes null, so Glide shows the
            // CELL-colored drawable. Decoding is limited to the card's artwork size.
            Glide.with(holder.image).load(image.startsWith("https://") ? image : null).centerCrop().placeholder(new ColorDrawable(CELL)).error(new ColorDrawable(CELL)).override(dp(poster ? 124 : 212), artworkHeight).into(holder.image);
            holder.itemView.setOnClickListener(view -> { getContext().getSharedPreferences("dalrerio_home", Context.MODE_PRIVATE).edit().putString("channel_" + language + "_" + category, id).apply(); listener.tune(id); });
            // Saving on focus as well as on click lets restoreFocus return to the card last looked
            // at, not only the last one played.
            holder.itemView.setOnFocusChangeListener((view, focused) -> {
                // Keep the focused card fully on screen.
                if (focused) getContext().getSharedPreferences("dalrerio_home", Context.MODE_PRIVATE).edit().putString("channel_" + language + "_" + category, id).apply();
                view.setBackground(shape(id.equals(selected), focused));
                // A 3.5% scale on a 218dp card grows it about 3.8dp per side.
                view.animate().scaleX(focused ? 1.035f : 1f).scaleY(focused ? 1.035f : 1f).setDuration(160).start();
                // The on-screen rectangle is padded by 5dp sideways and 8dp vertically so the
                // scaled card and its stroke are not cut off. It is posted and checks focus again
                // because focus may already have moved on.
                if (focused) view.post(() -> { if (view.hasFocus()) view.requestRectangleOnScreen(new Rect(-dp(5), -dp(8), view.getWidth() + dp(5), view.getHeight() + dp(8)), false); });
            });
        }
        /**
         * Clearing cancels any pending load, so a reused card does not receive the previous
         * channel's image.
         */
        @Override public void onViewRecycled(@NonNull PosterHolder holder) { Glide.with(holder.image).clear(holder.image); }
    }

    private final class PosterHolder extends RecyclerView.ViewHolder {
        final ImageView image; final TextView title; final TextView channel;
        PosterHolder(boolean poster, int artworkHeight) {
            super(new LinearLayout(getContext())); LinearLayout card=(LinearLayout)itemView; card.setOrientation(VERTICAL);
            card.setFocusable(true); card.setClickable(true); card.setOnHoverListener((view,event)->{if(event.getAction()==MotionEvent.ACTION_HOVER_ENTER)view.requestFocusFromTouch();return false;});
            card.setPadding(dp(3),dp(3),dp(3),dp(5));
            // Height -1 makes the card fill the rail; the width matches the poster or wide layout
            // chosen per section.
            RecyclerView.LayoutParams cardParams = new RecyclerView.LayoutParams(dp(poster ? 130 : 218), -1); cardParams.rightMargin = dp(14); card.setLayoutParams(cardParams);
            // The card's own content description covers the artwork, so the image is hidden from
            // accessibility.
            image = new ImageView(getContext()); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(image, new LayoutParams(-1, artworkHeight));
            title = text("",13,true); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(dp(7),0,dp(7),0); card.addView(title,new LayoutParams(-1,dp(24)));
            channel = text("",11,false); channel.setSingleLine(true); channel.setEllipsize(TextUtils.TruncateAt.END); channel.setPadding(dp(7),0,dp(7),0); card.addView(channel,new LayoutParams(-1,dp(19)));
        }
    }

    /**
     * Draws a stroke icon in a 24x24 unit grid. Entertainment shares the Movies icon, while All,
     * Anime, Kids and Movie Documentaries fall through to the screen icon.
     */
    private final class CategoryIcon extends View {
        private final String name; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        CategoryIcon(Context context, String name) { super(context); this.name = name; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(@NonNull Canvas canvas) {
            // Scales the grid to the view; a 48 px view gets a factor of 2, so stroke width and
            // coordinates scale with it.
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth()/24f, getHeight()/24f); paint.setColor(ACCENT); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            if (name.equals("Music")) { canvas.drawLine(9,18,9,5,paint); canvas.drawLine(9,5,20,3,paint); canvas.drawLine(20,3,20,16,paint); canvas.drawOval(3,16,9,21,paint); canvas.drawOval(14,14,20,19,paint); }
            else if (name.equals("News")) { canvas.drawRoundRect(3,4,21,20,2,2,paint); canvas.drawRect(6,7,11,12,paint); canvas.drawLine(14,8,18,8,paint); canvas.drawLine(14,11,18,11,paint); canvas.drawLine(6,16,18,16,paint); }
            else if (name.equals("Sports")) { canvas.drawCircle(12,12,9,paint); canvas.drawLine(3,12,21,12,paint); canvas.drawArc(6,3,18,21,-90,180,false,paint); canvas.drawArc(6,3,18,21,90,180,false,paint); }
            else if (name.equals("Cartoons")) { canvas.drawRoundRect(3,5,21,20,5,5,paint); canvas.drawCircle(8,11,1,paint); canvas.drawCircle(16,11,1,paint); canvas.drawArc(8,11,16,17,0,180,false,paint); canvas.drawLine(7,5,5,2,paint); canvas.drawLine(17,5,19,2,paint); }
            else if (name.equals("Movies") || name.equals("Entertainment")) { canvas.drawRoundRect(3,6,21,20,2,2,paint); canvas.drawLine(3,11,21,11,paint); canvas.drawLine(6,6,10,11,paint); canvas.drawLine(13,6,17,11,paint); }
            else if (name.equals("Food")) { canvas.drawLine(7,3,7,21,paint); canvas.drawLine(4,3,4,9,paint); canvas.drawLine(10,3,10,9,paint); canvas.drawLine(4,9,10,9,paint); canvas.drawOval(15,3,21,12,paint); canvas.drawLine(18,12,18,21,paint); }
            else if (name.equals("Travel")) { canvas.drawCircle(12,12,9,paint); canvas.drawOval(8,3,16,21,paint); canvas.drawLine(3,12,21,12,paint); }
            else { canvas.drawRoundRect(3,4,21,18,2,2,paint); canvas.drawLine(8,22,16,22,paint); canvas.drawLine(12,18,12,22,paint); }
            // Undoes the scale so later drawing on this canvas is unaffected.
            canvas.restore();
        }
    }
}
