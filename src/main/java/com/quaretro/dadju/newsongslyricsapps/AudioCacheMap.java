package com.quaretro.dadju.newsongslyricsapps;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries by uri, in least recently used order. It holds at most capacity entries: adding
 * one more drops the least recently used entry and deletes the file that entry had. The service
 * and its worker services use it from several threads, so every method locks the map.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String filename, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY_CACHE=new AudioCacheMap(0,null);

	DeleteListener deleteListener;
	StatusListener statusListener;

	private final LinkedHashMap<String,CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener=deleteListener;
		// Access order: every get or put moves the entry to the end, so the eldest is the least
		// recently used. Reads through getItem, isCached and getFilePath count as use; hasEntry
		// does not.
		items=new LinkedHashMap<String,CacheItem>(16,0.75f,true){
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
				// Runs after each put. With capacity 0, as in EMPTY_CACHE, every put drops the
				// entry it just added.
				if (size()<=capacity){
					return false;
				}
				String path=eldest.getValue().filePath;
				// An entry without a path only leaves the map; a file already gone is not
				// reported.
				if (path.length()>0){
					File file=new File(path);
					if (file.exists()){
						boolean deleted=file.delete();
						// The listener is read at eviction time, so one set after construction
						// still hears of it.
						if (AudioCacheMap.this.deleteListener!=null){
							AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(),path,deleted);
						}
					}
				}
				return true;
			}
		};
	}

	/**
	 * Callers hold the lock. A new entry can evict the least recently used one, deleting its file.
	 */
	private CacheItem obtain(String uri){
		CacheItem item=items.get(uri);
		if (item==null){
			item=new CacheItem(uri);
			items.put(uri,item);
		}
		return item;
	}

	public synchronized void setStatus(String uri, CacheItem.CacheStatus status){
		CacheItem item=obtain(uri);
		// The listener hears only real changes, and is called while the map is locked.
		if (item.status!=status){
			item.status=status;
			if (statusListener!=null){
				statusListener.onStatusChanged(uri,status);
			}
		}
	}

	public synchronized void setPriority(String uri, int priority){
		obtain(uri).priority=priority;
	}

	public synchronized void setPriorityAndStatus(String uri, int priority, CacheItem.CacheStatus status){
		// Both steps run under one lock, so no reader sees the new priority without the new
		// status.
		setPriority(uri,priority);
		setStatus(uri,status);
	}

	public synchronized void setRetained(String uri, boolean retained){
		obtain(uri).retained=retained;
	}

	public synchronized void setFilePath(String uri, String path){
		obtain(uri).filePath=path;
	}

	public synchronized CacheItem getItem(String uri){
		CacheItem item=items.get(uri);
		// A missing uri gets a fresh empty item each time, so changes to it never reach the map.
		return item!=null ? item : CacheItem.empty();
	}

	public synchronized boolean hasEntry(String uri){
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(String uri){
		CacheItem item=items.get(uri);
		return item!=null && item.retained && item.filePath.length()>0;
	}

	public synchronized String getFilePath(String uri){
		return getItem(uri).filePath;
	}

	public synchronized String getCachedName(String uri){
		String path=getFilePath(uri);
		return path.length()>0 ? new File(path).getName() : "";
	}

	/**
	 * The folder that downloads go to. On Android java.io.tmpdir is the app's own cache folder.
	 */
	public String getCacheDirectory(){
		return new File(System.getProperty("java.io.tmpdir"),"audio_cache").getAbsolutePath();
	}

	/**
	 * A path in the cache folder named after the uri's last path segment.
	 */
	public String getTempFilename(String uri){
		String name=Uri.parse(uri).getLastPathSegment();
		if (name==null || name.length()==0){
			// A uri without a last path segment is named by its hash code in hex, so two such uris
			// can share a name.
			name=Integer.toHexString(uri.hashCode());
		}
		return new File(getCacheDirectory(),name).getAbsolutePath();
	}

	/**
	 * Puts the other map's entries into this one, replacing those under the same uri.
	 */
	public void mergeFrom(AudioCacheMap other){
		List<CacheItem> others;
		// The other map's items are copied under its lock only, then added under this lock, so no
		// thread holds both locks. The items themselves are shared: later changes show in both
		// maps. Going past capacity evicts and deletes the files of the least recently used
		// entries.
		synchronized (other){
			others=new ArrayList<>(other.items.values());
		}
		synchronized (this){
			for (CacheItem item : others){
				items.put(item.uri,item);
			}
		}
	}

	/**
	 * The cache file's format: the entry count, then each entry's uri, path, status, priority and
	 * retained flag, least recently used first.
	 */
	public synchronized void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out=new DataOutputStream(stream);
		out.writeInt(items.size());
		for (CacheItem item : items.values()){
			// writeUTF throws UTFDataFormatException for a string whose encoded form is over 65535
			// bytes.
			out.writeUTF(item.uri);
			out.writeUTF(item.filePath);
			out.writeUTF(item.status.name());
			out.writeInt(item.priority);
			out.writeBoolean(item.retained);
		}
		out.flush();
	}

	public synchronized void readFrom(InputStream stream) throws IOException {
		DataInputStream in=new DataInputStream(stream);
		// A count of zero or less reads nothing. Entries are put in file order, so the last one
		// written stays the most recently used, and one read twice replaces the first.
		for (int count=in.readInt(); count>0; count--){
			CacheItem item=new CacheItem(in.readUTF());
			item.filePath=in.readUTF();
			try {
				item.status=CacheItem.CacheStatus.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// An unknown status name is reported as IOException, so callers treat a bad file
				// like a read failure.
				throw new IOException(e);
			}
			item.priority=in.readInt();
			item.retained=in.readBoolean();
			items.put(item.uri,item);
		}
	}
}
