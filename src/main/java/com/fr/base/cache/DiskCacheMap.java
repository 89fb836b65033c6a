/*
 * Keeps map values on disk. put serializes each value into its own temporary file inside a temp
 * directory made on first use, and the in-memory ConcurrentHashMap only maps keys to those files.
 * get reads the file back on every call, so each call returns a newly deserialized object. remove
 * and overwrites delete the old file. A value that cannot be serialized makes put throw
 * IllegalStateException.
 */
package com.fr.base.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 值存放在磁盘临时目录中的Map, 每个值序列化为一个文件, 内存中只留键和文件.
 */
public class DiskCacheMap extends AbstractMap implements Serializable {

	/**
	 * Maps each key to the file holding its serialized value; its size is the map size.
	 */
	private final Map files = new ConcurrentHashMap();
	private transient File folder;

	private File folder() throws IOException {
		if (folder == null) {
			// createTempFile reserves a unique name, which is then deleted and recreated as a
			// directory.
			folder = File.createTempFile("fr_cache", "");
			folder.delete();
			folder.mkdirs();
			folder.deleteOnExit();
		}
		return folder;
	}

	public Object put(Object key, Object value) {
		// The old value is read before its file is replaced, since only the file holds it.
		Object old = get(key);
		try {
			File file = File.createTempFile("entry", ".ser", folder());
			file.deleteOnExit();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(value);
			} finally {
				out.close();
			}
			// Swaps in the new file first, then deletes the file it replaced.
			File previous = (File) files.put(key, file);
			if (previous != null) {
				previous.delete();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return old;
	}

	public Object get(Object key) {
		File file = key == null ? null : (File) files.get(key);
		if (file == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A file that cannot be read gives null, the same as an absent key.
			return null;
		}
	}

	public Object remove(Object key) {
		Object old = get(key);
		File file = key == null ? null : (File) files.remove(key);
		if (file != null) {
			file.delete();
		}
		return old;
	}

	public boolean containsKey(Object key) {
		return key != null && files.containsKey(key);
	}

	public Set entrySet() {
		return new AbstractSet() {
			public Iterator iterator() {
				Set entries = new HashSet();
				for (Iterator it = new HashSet(files.keySet()).iterator(); it.hasNext();) {
					Object key = it.next();
					// Works over a copy of the key set and deserializes every value on each
					// iteration.
					entries.add(new SimpleEntry(key, get(key)));
				}
				return entries.iterator();
			}

			public int size() {
				return files.size();
			}
		};
	}
}
