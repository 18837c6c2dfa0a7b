package com.AllaVex;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. AudioCacheSaver writes it to its file
 * and AudioCacheLoader reads it back (write/read).
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String fileId, String filePath, boolean result);
    }

    /** {@code EMPTY} is a shared placeholder, compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** {@code statusListener} is told of every state change. */
    public CacheRefreshTask.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    /**
     * This is a ConcurrentHashMap: a null key or item throws in get, put and containsKey.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /** Returns the item of the key, adding a new one if there is none. */
    private CacheItem item(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public boolean contains(String key)
    {
        return this.items.containsKey(key);
    }

    /** Returns true when the item has a file path (the file itself may not exist yet). */
    public boolean hasFile(String key)
    {
        CacheItem item = this.items.get(key);
        // An empty filePath counts as no file.
        return (item != null)&&(item.filePath.length() > 0);
    }

    /** Returns the file path of the key; a string that is no key (the screens pass an item's
     *  filePath) is returned as it is. */
    public String getFilePath(String key)
    {
        CacheItem item = this.items.get(key);
        if (item != null) return item.filePath;
        return key;
    }

    /** Returns the folder that holds the downloaded files. */
    public String getDirectory()
    {
        return new File(ConnectivityUtils.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** Returns the path a download of the key is saved to: a hash of the URI and its file name. */
    public String createFilePath(String key)
    {
        // The name is the hex hash of the whole URI plus its last path segment, e.g. a URI ending
        // in /ep1.mp3 gives "<hash>_ep1.mp3". With no segment, the hash alone is used.
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null) name = name + "_" + segment;
        return new File(this.getDirectory(), name).getAbsolutePath();
    }

    public void setPath(String key, String path)
    {
        this.item(key).filePath = path;
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        this.item(key).state = state;
        // The listener runs on the caller's thread, after the state is stored.
        if (this.statusListener != null) this.statusListener.onStatusChanged(key, state);
    }

    public CacheItem.CacheState getState(String key)
    {
        // An unknown key reads the state of CacheItem.empty() and adds no item.
        return this.getItem(key).state;
    }

    public void setPinned(String key, boolean pinned)
    {
        this.item(key).pinned = pinned;
    }

    public void setProgress(String key, int progress)
    {
        this.item(key).progress = progress;
    }

    public CacheItem getItem(String key)
    {
        CacheItem item = this.items.get(key);
        // Unlike item(), this never adds an entry.
        return (item != null) ? item : CacheItem.empty();
    }

    /** Adds the items of the other map; on the same key the other map's item wins. */
    public void mergeFrom(AudioCacheMap other)
    {
        // Items are shared, not copied: a later change through either map shows in both.
        this.items.putAll(other.items);
    }

    public void write(File file) throws IOException
    {
        // A snapshot is written, so the count written first matches the entries that follow even
        // if items change meanwhile.
        Map<String, CacheItem> copy = new HashMap<>(this.items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Format: entry count, then per entry the key, filePath and state name (writeUTF),
            // pinned, progress. read() must keep this order. writeUTF throws on a null string or
            // more than 65535 encoded bytes.
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        } finally {
            // Closing also flushes the buffered bytes to the file.
            out.close();
        }
    }

    public static AudioCacheMap read(File file) throws IOException
    {
        // The map read back has no delete callback and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A negative count reads nothing; a file that ends early throws EOFException.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // A repeated key reuses its item, so the last entry in the file wins.
                CacheItem item = map.item(in.readUTF());
                item.filePath = in.readUTF();
                // valueOf throws IllegalArgumentException for a state name not in CacheState, and
                // that is not an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }
}
