/*
 * Holds the ordered list of channels the app shows and converts it to and from two JSON forms: a
 * published manifest of channels plus schedule rows, and a version-1 local lineup. The list starts
 * as a single placeholder channel. applyPublished and replace each rebuild a separate list and
 * swap the whole list only after every entry has parsed, so a thrown exception leaves the current
 * channels untouched. serialize writes only names, queries, epochs and basic video fields, and
 * save stores that text in shared preferences.
 */
package com.dalrerio.tv;

import android.content.Context;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelStore {
    public static final long DEFAULT_EPOCH = 1767225600L;
    /**
     * Every constructed Video has an id that is either 11 characters from [A-Za-z0-9_-] or "ad_"
     * plus 24 lowercase hex digits, a non-blank title, and a duration of 1–604800 seconds.
     * Anything else throws IllegalArgumentException. For example, ("ad_" + 24 hex, "Spot", 30) is
     * accepted, and any id with a duration of 0 is rejected. The mutable fields stay at their
     * defaults unless applyPublished fills them.
     */
    public static final class Video { public final String id, title; public final long seconds; public boolean advertisement; public String sourceUrl = "", broadcastId = "", programmeId = "", programmeTitle = ""; public long inPointSeconds, programmeStart, programmeEnd; public Video(String i,String t,long s){if(!i.matches("[A-Za-z0-9_-]{11}")&&!i.matches("ad_[a-f0-9]{24}")||t.trim().isEmpty()||s<=0||s>604_800)throw new IllegalArgumentException("Videos need a YouTube ID, title, and duration of 1–604800 seconds."); id=i;title=t;seconds=s;} }
    /**
     * For network channels, starts and videos are parallel lists: starts.get(i) is the
     * epoch-second start of videos.get(i). at() hands both to the explicit schedule. Non-network
     * channels ignore starts and loop their durations from epoch.
     */
    public static final class Channel { public String name,query,id="",category=""; public long epoch=DEFAULT_EPOCH; public boolean network; public int number; public final ArrayList<Long> starts=new ArrayList<>(); public final ArrayList<Video>videos=new ArrayList<>();
        public Channel(String n,String q){name=n;query=q;}
        // Network channels follow their published start times; local lineups loop from the epoch.
        public Schedule.Slot at(long now){var durations=new long[videos.size()];for(int i=0;i<durations.length;i++)durations[i]=videos.get(i).seconds; return network?Schedule.explicit(starts.stream().mapToLong(Long::longValue).toArray(),durations,now):Schedule.at(epoch,durations,now);} }
    public final ArrayList<Channel> channels = new ArrayList<>();
    private final Context context;
    /**
     * Seeds a numberless network placeholder with id "pending" and no videos, so the list is
     * non-empty before any manifest or saved lineup is applied.
     */
    public ChannelStore(Context c){context=c;Channel p=new Channel("Connecting to TVHUB","");p.network=true;p.id="pending";p.number=0;channels.add(p);}
    /**
     * Required keys are "channels" and "programs". Failures from getString, getLong,
     * Instant.parse, adId or the Video constructor abort the whole call before the swap.
     */
    public void applyPublished(JSONObject manifest)throws JSONException{JSONArray published=manifest.getJSONArray("channels"),schedules=manifest.getJSONArray("programs");var loaded=new ArrayList<Channel>();
        // Channels flagged diagnostic are dropped. The name is chosen from localizedNames for the
        // manifest's languageCode, then displayName, then name. Because getString("name") is
        // evaluated as the fallback argument, every channel needs a "name" key even when another
        // source supplies the name.
        for(int i=0;i<published.length();i++){JSONObject source=published.getJSONObject(i);if(source.optBoolean("diagnostic",false))continue;JSONObject localized=source.optJSONObject("localizedNames");String language=manifest.optString("languageCode","");String displayed=localized==null?source.optString("displayName",source.getString("name")):localized.optString(language,source.optString("displayName",source.getString("name")));Channel c=new Channel(displayed,"");c.network=true;c.id=source.getString("id");c.number=source.getInt("number");c.category=source.optString("category");
            // Rows are matched by channelId and sorted by the raw startsAtUtc text; a row without
            // it compares as "" and comes first. ProgrammePolicy sees the programme's duration
            // when a programme object exists. It is told the row is an advertisement only for mp4
            // or youtube sources. Rows it rejects are skipped. An mp4 source takes its id from
            // adId and gets a media URL rebuilt on the primary host, even when the source came
            // from the mirror. Programme fields fall back to the row's own start, end, title and
            // broadcastId. Each start is appended right after its video, which keeps the two lists
            // aligned.
            ArrayList<JSONObject> rows=new ArrayList<>();for(int r=0;r<schedules.length();r++){JSONObject row=schedules.getJSONObject(r);if(row.getString("channelId").equals(c.id))rows.add(row);}rows.sort(Comparator.comparing(row->row.optString("startsAtUtc")));for(JSONObject row:rows){JSONObject v=row.getJSONObject("source");JSONObject programme=row.optJSONObject("programme");long duration=programme==null?row.optLong("durationSeconds",0):programme.optLong("durationSeconds",0);if(!ProgrammePolicy.allowed(row.optLong("viewCount",-1),row.optLong("sourceDurationSeconds",-1),duration,row.optBoolean("isAdvertisement")&&("mp4".equals(v.optString("type"))||"youtube".equals(v.optString("type")))))continue;boolean advertisement=row.optBoolean("isAdvertisement");boolean direct="mp4".equals(v.optString("type"));String url=v.optString("url");String videoId=direct?adId(url):v.getString("videoId");Video saved=new Video(videoId,row.getString("title"),row.getLong("durationSeconds"));saved.inPointSeconds=v.optLong("inPointSeconds",0); saved.broadcastId=row.getString("broadcastId"); saved.advertisement=advertisement; saved.sourceUrl=direct?"https://tvhub.example/api/v1/ad-creatives/"+videoId+"/media":""; saved.programmeStart=Instant.parse(programme==null?row.getString("startsAtUtc"):programme.getString("startsAtUtc")).getEpochSecond(); saved.programmeEnd=Instant.parse(programme==null?row.getString("endsAtUtc"):programme.getString("endsAtUtc")).getEpochSecond(); saved.programmeTitle=programme==null?saved.title:programme.getString("title"); saved.programmeId=programme==null?saved.broadcastId:programme.getString("broadcastId");c.videos.add(saved);c.starts.add(Instant.parse(row.getString("startsAtUtc")).getEpochSecond());}
            loaded.add(c);}
        // If every channel was diagnostic or none was published, a single "offair" placeholder
        // keeps the list non-empty.
        if(loaded.isEmpty()){Channel offline=new Channel("No published channels in this language","");offline.network=true;offline.id="offair";loaded.add(offline);}
        // List.sort is stable, so channels that share a number keep their manifest order.
        loaded.sort(Comparator.comparingInt(c->c.number));
        channels.clear();channels.addAll(loaded);}
    // Accepts only first-party ad creative media URLs and returns the creative id from the path.
    private static String adId(String source){try{URI uri=new URI(source);if("https".equals(uri.getScheme())&&("tvhub.example".equals(uri.getHost())||"tvhub-mirror.example".equals(uri.getHost()))&&(uri.getPort()==-1||uri.getPort()==443)&&uri.getRawQuery()==null&&uri.getFragment()==null&&uri.getUserInfo()==null&&uri.getPath().matches("/api/v1/ad-creatives/ad_[a-f0-9]{24}/media"))return uri.getPath().split("/")[4];}catch(Exception ignored){}throw new IllegalArgumentException("Invalid advertiser source");}
    /**
     * Output is indented two spaces. Network flags, ids, numbers, categories, start times and
     * programme fields are not written, so replace reloads every channel as a looping local
     * lineup.
     */
    public String serialize()throws JSONException{JSONArray lineup=new JSONArray(); for(Channel c:channels){JSONArray videos=new JSONArray(); for(Video v:c.videos)videos.put(new JSONObject().put("id",v.id).put("title",v.title).put("seconds",v.seconds)); lineup.put(new JSONObject().put("name",c.name).put("query",c.query).put("epoch",c.epoch).put("videos",videos));} return new JSONObject().put("version",1).put("channels",lineup).toString(2);}
    /**
     * Checks are: version exactly 1, 1–50 channels, trimmed names of 1–100 characters, epoch
     * 0–4102444800, at most 200 videos per channel (zero is allowed), and each video passing the
     * Video constructor. A missing query becomes "".
     */
    public void replace(String text)throws JSONException{JSONObject root=new JSONObject(text); if(root.getInt("version")!=1)throw new IllegalArgumentException("Unsupported lineup version"); JSONArray input=root.getJSONArray("channels"); if(input.length()<1||input.length()>50)throw new IllegalArgumentException("A lineup needs 1–50 channels"); var next=new ArrayList<Channel>(); for(int i=0;i<input.length();i++){JSONObject entry=input.getJSONObject(i); String name=entry.getString("name").trim(); if(name.isEmpty()||name.length()>100)throw new IllegalArgumentException("Invalid channel name"); Channel c=new Channel(name,entry.optString("query","")); c.epoch=entry.getLong("epoch"); if(c.epoch<0||c.epoch>4_102_444_800L)throw new IllegalArgumentException("Invalid schedule epoch"); JSONArray videos=entry.getJSONArray("videos"); if(videos.length()>200)throw new IllegalArgumentException("Maximum 200 videos per channel"); for(int j=0;j<videos.length();j++){JSONObject v=videos.getJSONObject(j); c.videos.add(new Video(v.getString("id"),v.getString("title"),v.getLong("seconds")));} next.add(c);} channels.clear(); channels.addAll(next);}
    /**
     * apply() commits the in-memory preferences at once and writes to disk in the background. A
     * serialization failure surfaces as an unchecked IllegalStateException.
     */
    public void save(){ try{context.getSharedPreferences("dalrerio",Context.MODE_PRIVATE).edit().putString("lineup",serialize()).apply();}catch(JSONException e){throw new IllegalStateException(e);} }
}
