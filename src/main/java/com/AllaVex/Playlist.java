/*
 * Keeps an ordered list of AudioItems with a current index (-1 for none) that next, previous and
 * shuffle move, with the repeat mode choosing between wrapping and stopping at the ends.
 * PlaylistBuilder gathers tracks from a screen's resource arrays or, on a worker thread, replaces
 * each podcast entry with the items of its fetched RSS feed; build then copies everything into a
 * new Playlist unless the build was cancelled or failed. PlaylistLoader writes a playlist and its
 * save time as a JSON file in app-private storage and reads it back. Builder and loader each keep
 * a State that the main thread may set to CANCELLED.
 */
package com.AllaVex;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its current index, repeat and shuffle modes, and the metadata of
 * the podcast feeds it was expanded from.
 */
public class Playlist
{
    /**
     * Only ALL_TRACKS wraps at the ends; ONE_TRACK differs from OFF only when next is called with
     * TRACK_ENDED, which then keeps the current track.
     */
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Stored, copied by the builder and saved by the loader; shuffle() reorders the list whatever
     * this says.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistOrigin
    {
        AUTOMATIC
    }

    /**
     * Read only by next, where it decides whether ONE_TRACK applies.
     */
    public enum AdvanceReason
    {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    /**
     * Identity for isSameAs; with a null id, only the same instance counts as the same playlist.
     */
    public String id;
    public String name;
    /** The asset folder, e.g. "Audio470952/playlist_..."; asset tracks open folder + "/" + uri. */
    public String folder;
    /**
     * Must be non-null before a save, since toJson calls name() on both modes; the builder
     * defaults them to OFF and SEQUENTIAL.
     */
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Not written to JSON, so a playlist read back by PlaylistLoader starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Metadata of the podcast channel(s), copied through by the playlist managers.
    public String title;
    public String subtitle;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String version;
    public String language;
    public String album;
    public String source;
    /**
     * timestamp, expires and activeChannels are copied through as they are; fromJson requires all
     * three keys, and this timestamp is separate from the loader's save time.
     */
    public long timestamp;
    public long expires;
    public int activeChannels;

    /**
     * Index order is play order; only the builder's build and the loader's fromJson fill it, as no
     * public method adds tracks.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; the playlists made by build and fromJson start here.
     */
    private int currentIndex = -1;

    /**
     * Package-private: instances come ready-filled from PlaylistBuilder.build or PlaylistLoader.
     */
    Playlist()
    {
    }

    /**
     * True when the list has an entry that the playlist manager must expand (a podcast feed).
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
    {
        // Only the shorter of the two arrays' lengths is walked, and files is read for its length
        // alone; e.g. types {"file", " podcast"} gives true on the second entry, while a type name
        // not in TrackType throws IllegalArgumentException from parseType.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (parseType(types[i]) == AudioItem.TrackType.PODCAST)
            {
                return true;
            }
        }
        return false;
    }

    /** Checks nothing. */
    public static void checkConsistency()
    {
    }

    public int size()
    {
        return items.size();
    }

    /** Returns null for an index out of range. */
    public AudioItem getItem(int index)
    {
        // isValidIndex keeps -1 and too-large indexes from reaching List.get and throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        // Null both before any track is chosen (-1) and when setCurrentIndex was given an index
        // out of range.
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // No range check: callers pass a valid index or -1, and an invalid one shows up only as a
        // null current item.
        currentIndex = index;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        // Null for an index out of range as well as for an item whose uri is null.
        return item != null ? item.uri : null;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item)
    {
        // List.indexOf compares with AudioItem's equals and returns the first match.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri)
    {
        // A linear scan that returns the first match, so a URI listed twice resolves to its lowest
        // index; a null uri argument finds nothing, since equals(null) is false.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other)
    {
        // E.g. two separate playlists that both have id "radio" match, while two with null ids
        // match only when they are one instance.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /** The same instance: a new copy of this playlist, even in the same order, has its own current index. */
    public boolean sameAs(Object other)
    {
        // Plain reference comparison; isSameAs is the id-based test.
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other)
    {
        // Sizes are compared first so the pairwise loop never indexes past the other list; each
        // pair then goes through AudioItem.areSame.
        if (other == null || other.items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.areSame(items.get(i), other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks at random; the current track stays the current one. */
    public void shuffle()
    {
        // The current item is remembered before the shuffle and looked up again after it, so
        // currentIndex follows the track to its new slot; with no current item, currentIndex keeps
        // its old value.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
        {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next track. A track that ended is played again with ONE_TRACK; past the last
     * track the list wraps with ALL_TRACKS and otherwise stops. Returns false when it stops.
     */
    public boolean next(AdvanceReason reason)
    {
        // An empty list never advances, whatever the repeat mode.
        if (items.isEmpty())
        {
            return false;
        }
        // The index is left unchanged so the caller replays the same track; a MANUAL advance skips
        // this and moves on even under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        // From -1 this lands on 0, the first track. E.g. with 3 tracks at index 2, ALL_TRACKS
        // moves to 0, while OFF or ONE_TRACK returns false and leaves the index at 2.
        int index = currentIndex + 1;
        if (index >= items.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /** Moves to the previous track; before the first it wraps with ALL_TRACKS, else stops. */
    public boolean previous()
    {
        if (items.isEmpty())
        {
            return false;
        }
        // From index 0 of 3 tracks, ALL_TRACKS wraps to 2; from -1 it also wraps to the last
        // track, and without ALL_TRACKS the index is left as it was. ONE_TRACK plays no part here.
        int index = currentIndex - 1;
        if (index < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    private static AudioItem.TrackType parseType(String type)
    {
        // Trims and upper-cases with Locale.US, so a resource value like " podcast" becomes
        // PODCAST whatever the device locale; a name outside TrackType throws
        // IllegalArgumentException.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /**
     * Builds a playlist: on the UI thread from a screen's four string-arrays, or on a playlist
     * manager's worker thread, where podcast entries are fetched and replaced by their items.
     */
    public static class PlaylistBuilder
    {
        /**
         * Becomes the built playlist's folder.
         */
        public String path;
        public String id;
        private final String name;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /**
         * These defaults give build non-null modes, which PlaylistLoader.save needs.
         */
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String title;
        public String subtitle;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String version;
        public String language;
        public String album;
        public String source;
        public long timestamp;
        public long expires;
        public int activeChannels;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel runs on the main thread while addTracks reads the state between
         * entries on the worker.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistBuilder(Context context)
        {
            // This constructor leaves id, name and path null; id and path can be set later through
            // their public fields.
            name = null;
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of a screen's arrays as they are (no expansion). */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Walks files, so the other three arrays must be at least as long or the indexing
            // throws. Podcast entries are kept as single PODCAST items, and state is not touched,
            // so build works on it while still PENDING.
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, fetching every podcast entry and putting its items in its place. Stops
         * between entries once cancelled; a failed fetch fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Runs once: a second call, or a call after cancel, adds nothing.
            if (state != PlaylistLoader.State.PENDING)
            {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            for (int i = 0; i < files.length; i++)
            {
                // Cancel is seen only between entries; a feed already being fetched runs to its
                // end or to its 15-second timeouts first.
                if (state == PlaylistLoader.State.CANCELLED)
                {
                    return this;
                }
                AudioItem.TrackType type = parseType(types[i]);
                if (type != AudioItem.TrackType.PODCAST)
                {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try
                {
                    // The feed's items are appended here, so they take the entry's place among the
                    // tracks; with several feeds, each feed's channel fields overwrite the
                    // previous feed's.
                    addFeed(files[i]);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // fail and finish only move on from RUNNING, so a cancel that lands first
                    // stays CANCELLED and build returns null.
                    fail();
                    return this;
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                    fail();
                    return this;
                }
            }
            // Marks DONE unless a cancel got in; after DONE, a later cancel still turns the state
            // to CANCELLED.
            finish();
            return this;
        }

        /** Null after a cancel or a failed expansion. */
        public Playlist build()
        {
            // PENDING (the resource-array path), RUNNING and DONE all build; the new playlist
            // starts at current index -1 with its own list holding the same item references.
            if (state == PlaylistLoader.State.CANCELLED || state == PlaylistLoader.State.FAILED)
            {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.language = language;
            playlist.album = album;
            playlist.source = source;
            playlist.timestamp = timestamp;
            playlist.expires = expires;
            playlist.activeChannels = activeChannels;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /** Called from the main thread while the worker runs. */
        public synchronized void cancel()
        {
            // Sets CANCELLED unconditionally, even after DONE or FAILED; synchronized with finish
            // and fail so that their check-then-set cannot interleave with it.
            state = PlaylistLoader.State.CANCELLED;
        }

        private synchronized void finish()
        {
            if (state == PlaylistLoader.State.RUNNING)
            {
                state = PlaylistLoader.State.DONE;
            }
        }

        private synchronized void fail()
        {
            if (state == PlaylistLoader.State.RUNNING)
            {
                state = PlaylistLoader.State.FAILED;
            }
        }

        /** Reads an RSS 2.0 feed: the channel's fields and each item with an enclosure. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException
        {
            // A non-200 status becomes an IOException, which addTracks turns into a failed build.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try
            {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML itself.
                parser.setInput(in, null);
                parseFeed(parser);
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * Namespace URI of the iTunes podcast tags, compared exactly.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            // item is non-null only between an item's start and end tags; inImage marks the
            // channel's image block.
            AudioItem item = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                // The framework's parser processes namespaces: iTunes tags get an "itunes:" prefix
                // here, and tags of other namespaces are skipped.
                String namespace = parser.getNamespace();
                String tag = namespace == null || namespace.length() == 0 ? parser.getName()
                        : ITUNES.equals(namespace) ? "itunes:" + parser.getName() : null;
                if (event == XmlPullParser.END_TAG)
                {
                    if ("item".equals(tag))
                    {
                        // An item is kept only if an enclosure gave it a url; items without one
                        // are dropped.
                        if (item.uri != null)
                        {
                            items.add(item);
                        }
                        item = null;
                    }
                    else if ("image".equals(tag))
                    {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG)
                {
                    continue;
                }
                if ("rss".equals(tag))
                {
                    version = parser.getAttributeValue(null, "version");
                }
                else if ("item".equals(tag))
                {
                    // Starts as a FILE with every field null; only an enclosure sets its uri.
                    item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                }
                else if (item != null)
                {
                    if ("title".equals(tag))
                    {
                        item.title = parser.nextText();
                    }
                    else if ("description".equals(tag))
                    {
                        item.description = parser.nextText();
                    }
                    else if ("enclosure".equals(tag))
                    {
                        // If an item has several enclosures, the last one's url wins.
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                }
                else if (inImage)
                {
                    // Inside the image block only url is read, which keeps the image's own title
                    // from overwriting the channel title.
                    if ("url".equals(tag))
                    {
                        artwork = parser.nextText();
                    }
                }
                else if ("image".equals(tag))
                {
                    inImage = true;
                }
                else if ("itunes:image".equals(tag))
                {
                    // Both this and the image block's url write artwork, so whichever comes later
                    // in the feed wins.
                    artwork = parser.getAttributeValue(null, "href");
                }
                else if ("title".equals(tag))
                {
                    title = parser.nextText();
                }
                else if ("description".equals(tag))
                {
                    description = parser.nextText();
                }
                else if ("itunes:subtitle".equals(tag))
                {
                    subtitle = parser.nextText();
                }
                else if ("itunes:author".equals(tag))
                {
                    author = parser.nextText();
                }
                else if ("category".equals(tag))
                {
                    // Only the plain RSS category text is read; itunes:category carries the prefix
                    // and matches nothing here.
                    category = parser.nextText();
                }
                else if ("language".equals(tag))
                {
                    language = parser.nextText();
                }
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir and reads it back, with the save time.
     */
    public static class PlaylistLoader
    {
        /**
         * Shared by PlaylistBuilder and PlaylistLoader.
         */
        public enum State
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** The main thread writes CANCELLED to abort a read. */
        public volatile State state = State.PENDING;
        /** The save time, in epoch ms. */
        public long timestamp;
        /**
         * Set by the constructor or by load, and handed out as is by createPlaylist.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException
        {
            // A cancel before the read makes load do nothing, leaving the previous playlist and
            // timestamp in place.
            if (state == State.CANCELLED)
            {
                return;
            }
            state = State.RUNNING;
            try
            {
                // A missing file throws FileNotFoundException, an IOException, so the catch below
                // marks FAILED and rethrows it.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                    {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
                // The whole file is read before parsing; JSON errors are rethrown wrapped in
                // IOException, so callers handle one exception type.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The file's save time, distinct from the playlist's own timestamp stored inside
                // it.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException(e);
            }
            // A cancel during the read leaves the state CANCELLED, even though playlist and
            // timestamp were already replaced.
            if (state == State.RUNNING)
            {
                state = State.DONE;
            }
        }

        public Playlist createPlaylist(Context context)
        {
            // Null when the loader was made empty and no load has succeeded.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            // Sets RUNNING unconditionally, so an earlier cancel does not stop a save; playlist
            // must be non-null for toJson.
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] data;
            try
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", toJson(playlist));
                // Serializing fully before openFileOutput means a JSONException leaves the
                // existing file untouched, since MODE_PRIVATE replaces the file's content once it
                // is opened.
                data = json.toString().getBytes("UTF-8");
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(data);
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
            finally
            {
                out.close();
            }
            // DONE whatever the state was, including CANCELLED.
            state = State.DONE;
        }

        private void fail()
        {
            if (state == State.RUNNING)
            {
                state = State.FAILED;
            }
        }

        /**
         * org.json drops a key whose put value is null, so null strings are simply absent from the
         * file and fromJson's optString(..., null) reads them back as null.
         */
        private static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("title", p.title);
            json.put("subtitle", p.subtitle);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("category", p.category);
            json.put("artwork", p.artwork);
            json.put("version", p.version);
            json.put("language", p.language);
            json.put("album", p.album);
            json.put("source", p.source);
            json.put("timestamp", p.timestamp);
            json.put("expires", p.expires);
            json.put("activeChannels", p.activeChannels);
            JSONArray items = new JSONArray();
            // Each item's uri must be non-null: fromJson reads it with getString, and the load
            // fails without it.
            for (AudioItem item : p.items)
            {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("type", item.type.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            // valueOf reverses the name() written by toJson.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.title = json.optString("title", null);
            p.subtitle = json.optString("subtitle", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            p.version = json.optString("version", null);
            p.language = json.optString("language", null);
            p.album = json.optString("album", null);
            p.source = json.optString("source", null);
            // getLong and getInt throw JSONException when a key is absent, so files without these
            // fields fail to load.
            p.timestamp = json.getLong("timestamp");
            p.expires = json.getLong("expires");
            p.activeChannels = json.getInt("activeChannels");
            JSONArray items = json.getJSONArray("items");
            // Items are read in saved order; the current index is not saved, so it starts at -1.
            for (int n = 0; n < items.length(); n++)
            {
                JSONObject itemJson = items.getJSONObject(n);
                AudioItem item = new AudioItem(itemJson.getString("uri"), itemJson.optString("title", null),
                        itemJson.optString("description", null), AudioItem.TrackType.valueOf(itemJson.getString("type")));
                item.artist = itemJson.optString("artist", null);
                item.album = itemJson.optString("album", null);
                item.year = itemJson.optString("year", null);
                p.items.add(item);
            }
            return p;
        }
    }
}
