/*
 * Resolves a video id to a stream-description JSON object by one of two routes, chosen once by
 * whether the config asset supplied a token. With a token, the request goes to /resolve/{id} with
 * a bearer header. Without one, a visitor cookie is first obtained from the playback session
 * endpoint, then the source is requested by channel and broadcast id. Both routes share a cache
 * keyed by id and a refresh set, and they reject any url, audioUrl or nativeAudioUrl whose host is
 * not under googlevideo.com over https. invalidate drops a cached entry and marks it, so the next
 * token lookup asks the server to refresh.
 */
package com.dalrerio.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

public final class DirectStreams {
    /**
     * Both cache and refresh are only touched while holding the cache monitor.
     */
    private final String base, token; private final java.util.Map<String,JSONObject> cache=new java.util.HashMap<>();
    private final java.util.Set<String> refresh=new java.util.HashSet<>();
    // Without the optional config asset, streams come from the public playback session instead of the token resolver.
    public DirectStreams(Context context)throws Exception{String configToken="", direct="https://tvhub.example"; try(InputStream in=context.getAssets().open("direct-config.json")){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] chunk=new byte[2048];for(int n;(n=in.read(chunk))!=-1;)out.write(chunk,0,n);JSONObject config=new JSONObject(out.toString("UTF-8")); direct=config.getString("baseUrl");configToken=config.getString("token");}catch(java.io.FileNotFoundException ignored){} base=direct; token=configToken;}
    /**
     * visitorCookie is guarded by this. An empty value means no session has been obtained yet.
     */
    private String visitorCookie=""; public JSONObject resolve(String id,String channelId,String broadcastId)throws Exception{
        if(!token.isEmpty()) return resolve(id);
        // An entry is reused only while expiresAt, in epoch seconds, is more than 600 s ahead. For
        // example, at now = 1000, expiresAt 1700 is served and 1500 is refetched.
        synchronized(cache){JSONObject cached=cache.get(id); if(cached!=null&&cached.getLong("expiresAt")>System.currentTimeMillis()/1000+600)return cached;}
        String cookie;
        // Holding this means concurrent callers make at most one session request. Only the
        // name=value part before the first ';' of Set-Cookie is kept.
        synchronized(this){if(visitorCookie.isEmpty()){HttpURLConnection session=connection("/api/playback/session");try{if(session.getResponseCode()!=200)throw new IOException("Playback session unavailable");String issued=session.getHeaderField("Set-Cookie");if(issued==null||!issued.startsWith("dalrerio_trial="))throw new IOException("Playback session unavailable");visitorCookie=issued.split(";",2)[0];}finally{session.disconnect();}}cookie=visitorCookie;}
        // A 403 clears the cookie so the next call opens a new session, but this call still fails.
        // The body is capped at 100000 bytes and must echo the requested id. The result is cached
        // only after every check passes.
        HttpURLConnection connection=connection("/api/playback/source?channelId="+java.net.URLEncoder.encode(channelId,"UTF-8")+"&broadcastId="+java.net.URLEncoder.encode(broadcastId,"UTF-8"));connection.setRequestProperty("Cookie",cookie);try{int code=connection.getResponseCode();if(code==403)synchronized(this){visitorCookie="";}if(code!=200)throw new IOException("Live source unavailable");ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] chunk=new byte[4096];try(InputStream in=connection.getInputStream()){for(int n;(n=in.read(chunk))!=-1;){if(out.size()+n>100000)throw new IOException("Invalid stream response");out.write(chunk,0,n);}}JSONObject r=new JSONObject(out.toString("UTF-8"));if(!id.equals(r.optString("id")))throw new IOException("Broadcast changed");UriCheck.requireYouTube(r.getString("url"));for(String k:new String[]{"audioUrl","nativeAudioUrl"})if(r.has(k))UriCheck.requireYouTube(r.getString(k));synchronized(cache){cache.put(id,r);refresh.remove(id);}return r;}finally{connection.disconnect();}}
    /**
     * This helper is used only by the cookie route. It sets a 12 s connect timeout and a 120 s
     * read timeout.
     */
    private HttpURLConnection connection(String path)throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(base+path).openConnection();c.setConnectTimeout(12000);c.setReadTimeout(120000);c.setRequestProperty("User-Agent","TVHUB-Updater/1");return c;}
    public JSONObject resolve(String id)throws Exception{
        if(token.isEmpty())throw new IOException("A current channel and broadcast are required");
        synchronized(cache){JSONObject cached=cache.get(id); if(cached!=null&&cached.getLong("expiresAt")>System.currentTimeMillis()/1000+600)return cached;}
        // The refresh mark is read here and cleared only after a successful response, so a failed
        // request keeps asking for refresh on later calls.
        boolean force;synchronized(cache){force=refresh.contains(id);} HttpURLConnection connection=(HttpURLConnection)new URL(base+"/resolve/"+id+(force?"?refresh=1":"")).openConnection();
        connection.setRequestProperty("Authorization","Bearer "+token);connection.setConnectTimeout(8000);connection.setReadTimeout(120000);
        try{if(connection.getResponseCode()!=200)throw new IOException("Direct stream unavailable. Try another channel.");ByteArrayOutputStream out=new ByteArrayOutputStream();int n;byte[] chunk=new byte[4096];try(InputStream in=connection.getInputStream()){while((n=in.read(chunk))!=-1){if(out.size()>100_000)throw new IOException("Invalid stream response");out.write(chunk,0,n);}}JSONObject r=new JSONObject(out.toString("UTF-8"));UriCheck.requireYouTube(r.getString("url"));if(r.has("audioUrl"))UriCheck.requireYouTube(r.getString("audioUrl"));if(r.has("nativeAudioUrl"))UriCheck.requireYouTube(r.getString("nativeAudioUrl"));synchronized(cache){cache.put(id,r);refresh.remove(id);}return r;}finally{connection.disconnect();}
    }
    public void invalidate(String id){synchronized(cache){cache.remove(id);refresh.add(id);}}
    /**
     * The host must end with ".googlevideo.com", so the bare googlevideo.com domain, other
     * schemes, and URIs without a host are all rejected.
     */
    private static class UriCheck{static void requireYouTube(String value)throws Exception{URI uri=new URI(value);String host=uri.getHost();if(!"https".equals(uri.getScheme())||host==null||(!host.endsWith(".googlevideo.com")))throw new IOException("Invalid media host");}}
}
