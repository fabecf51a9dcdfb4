package com.mivorio.dev844351.app1016744;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file: URI key -> CacheItem. Downloaded files go to one directory,
 * "audio_cache" under the app's files dir. The loader, saver, updater and the screens' sync task
 * use maps from worker threads, so the entries are guarded by the map's lock; listeners are
 * called outside it.
 *
 * Saved as UTF-8 JSON: {"items":[{"key":…,"path":…,"cached":…,"status":…,"progress":…}]}.
 */
public class AudioCacheMap {

    /** Told about a cache file deleted for a key. */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Placeholder for "no map"; AudioCacheService replaces it before attaching listeners. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    static final String DIRECTORY_NAME = "audio_cache";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public volatile FileDeleteListener deleteListener;
    public volatile StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** The live record of key, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Creates the record if needed and always tells statusListener (a change to save). */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null || status == null) {
            return;
        }
        synchronized (this) {
            obtain(key).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null) {
            obtain(key).cached = downloaded;
        }
    }

    /**
     * The file path of a key; a string that is no key is taken as a bare file name
     * (CacheItem.fileName) in the cache directory. "" when neither gives a path.
     */
    public String getPath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() == 0) {
            return "";
        }
        synchronized (this) {
            CacheItem item = items.get(keyOrFileName);
            if (item != null) {
                return item.path != null ? item.path : "";
            }
        }
        String directory = getDirectory();
        return directory.length() > 0 ? new File(directory, keyOrFileName).getAbsolutePath() : keyOrFileName;
    }

    public synchronized void setPath(String key, String path) {
        if (key != null) {
            CacheItem item = obtain(key);
            item.path = path != null ? path : "";
            item.fileName = path != null ? new File(path).getName() : "";
        }
    }

    /**
     * A path in the cache directory that depends only on the key: the SHA-1 of the key plus the
     * URL's file extension, so one URI always maps to the same file.
     */
    public String generatePath(String key) {
        String name = hash(key != null ? key : "");
        String extension = key != null ? MimeTypeMap.getFileExtensionFromUrl(key) : "";
        if (extension != null && extension.length() > 0) {
            name += "." + extension.toLowerCase();
        }
        String directory = getDirectory();
        return directory.length() > 0 ? new File(directory, name).getAbsolutePath() : name;
    }

    /** The download directory, or "" before ConnectivityUtils.setContext gave an app context. */
    public String getDirectory() {
        Context context = ConnectivityUtils.getContext();
        if (context == null) {
            return "";
        }
        return new File(context.getFilesDir(), DIRECTORY_NAME).getAbsolutePath();
    }

    /** Sets the playback position of an existing record (unknown keys have nothing to reset). */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = key == null ? null : items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** Copies other's records into this map; on the same key, other's record wins. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(key.hashCode());
        }
    }

    /** Reads a map written by writeFile (no listeners attached). */
    static AudioCacheMap readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONObject(new String(bytes.toByteArray(), UTF_8)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String key = o.getString("key");
                CacheItem item = map.obtain(key);
                String path = o.optString("path", "");
                item.path = path;
                item.fileName = path.length() > 0 ? new File(path).getName() : "";
                item.cached = o.optBoolean("cached", false);
                item.progress = o.optInt("progress", 0);
                try {
                    item.status = CacheItem.Status.valueOf(o.optString("status", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.Status.NONE;
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad cache file " + file.getName() + ": " + e.getMessage(), e);
        }
        return map;
    }

    /** Writes a snapshot of the map to file, through a temporary file renamed over it. */
    void writeFile(File file) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject o = new JSONObject();
                    o.put("key", entry.getKey());
                    o.put("path", item.path != null ? item.path : "");
                    o.put("cached", item.cached);
                    o.put("status", item.status.name());
                    o.put("progress", item.progress);
                    array.put(o);
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }

        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(text.getBytes(UTF_8));
            out.flush();
        } catch (IOException e) {
            out.close();
            temp.delete();
            throw e;
        }
        out.close();
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getPath());
        }
    }
}
