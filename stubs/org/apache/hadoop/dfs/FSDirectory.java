/*
 * Holds the namespace as sets of paths and a map of blocks by id, which read parses from the JSON
 * file (an absent file gives an empty namespace whose ids start from the current time) and write
 * replaces whole through a temporary file and an atomic move; Hadoop's FSDirectory instead keeps
 * an INode tree in memory and persists it through FSImage and the edit log.
 */
package org.apache.hadoop.dfs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grid stand-in (not the cluster's own code): the name node's namespace of one grid, as
 * FSNamesystem keeps it in name/namespace.json (the layout is described there). It holds the
 * directories, the blocks (a block is the directory &lt;dir&gt;/blk_&lt;id&gt;; its files live only in
 * the replicas), the locked paths and the safe-mode flag. FSNamesystem reads it, changes it and
 * writes it back under the grid's file lock.
 */
class FSDirectory {

  static final String TRASH = "/Trash/";

  long nextId;
  boolean safeMode;
  final TreeSet<String> dirs = new TreeSet<String>();
  final TreeMap<Long, INode> blocks = new TreeMap<Long, INode>();
  final TreeSet<String> locks = new TreeSet<String>();

  /** A block of the namespace: its path, replicas and, for a big file, its further parts. */
  static class INode {
    long id;
    String path;
    long ctime;
    long version;
    short replication;
    long owner;
    List<String> locations = new ArrayList<String>();
    List<Long> parts = new ArrayList<Long>();

    public short getReplication() {
      return replication;
    }

    String getName() {
      return "blk_" + id;
    }

    boolean isArchived() {
      return version == Block.ARCHIVED_VERSION;
    }
  }

  static FSDirectory read(File f) throws IOException {
    FSDirectory ns = new FSDirectory();
    if (!f.exists()) {
      ns.nextId = System.currentTimeMillis();
      return ns;
    }
    JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    ns.nextId = o.getLong("nextId");
    ns.safeMode = o.optBoolean("safeMode");
    for (Object d : o.getJSONArray("dirs")) {
      ns.dirs.add((String) d);
    }
    for (Object l : o.getJSONArray("locks")) {
      ns.locks.add((String) l);
    }
    JSONObject blks = o.getJSONObject("blocks");
    for (String key : blks.keySet()) {
      JSONObject b = blks.getJSONObject(key);
      INode n = new INode();
      n.id = Long.parseLong(key);
      n.path = b.getString("path");
      n.ctime = b.getLong("ctime");
      n.version = b.getLong("version");
      n.replication = (short) b.getInt("repl");
      n.owner = b.optLong("owner");
      for (Object loc : b.getJSONArray("locs")) {
        n.locations.add((String) loc);
      }
      for (Object p : b.getJSONArray("parts")) {
        n.parts.add(((Number) p).longValue());
      }
      ns.blocks.put(n.id, n);
    }
    return ns;
  }

  void write(File f) throws IOException {
    JSONObject blks = new JSONObject();
    for (INode n : blocks.values()) {
      blks.put(String.valueOf(n.id), new JSONObject().put("path", n.path).put("ctime", n.ctime)
          .put("version", n.version).put("repl", n.replication).put("owner", n.owner)
          .put("locs", new JSONArray(n.locations)).put("parts", new JSONArray(n.parts)));
    }
    JSONObject o = new JSONObject().put("nextId", nextId).put("safeMode", safeMode)
        .put("dirs", new JSONArray(dirs)).put("locks", new JSONArray(locks)).put("blocks", blks);
    File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
    Files.write(tmp.toPath(), o.toString(1).getBytes(StandardCharsets.UTF_8));
    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  static String parent(String path) {
    int i = path.lastIndexOf('/');
    return i <= 0 ? "/" : path.substring(0, i);
  }

  static boolean isUnder(String path, String dir) {
    return path.equals(dir) || path.startsWith(dir.equals("/") ? "/" : dir + "/");
  }

  /** The block whose directory is exactly this path, or null. */
  INode blockAt(String path) {
    // Scans every block on each lookup, where Hadoop's FSDirectory walks its tree by path
    // components.
    for (INode n : blocks.values()) {
      if (n.owner == 0 && n.path.equals(path)) {
        return n;
      }
    }
    return null;
  }

  boolean isDir(String path) {
    return path.equals("/") || dirs.contains(path);
  }

  /** Adds the directory and its parents. */
  void addDirs(String dir) {
    for (String d = dir; !d.equals("/"); d = parent(d)) {
      dirs.add(d);
    }
  }

  /** The blocks (not big-file parts) under dir: its children only, or at any depth. */
  List<INode> blocksUnder(String dir, boolean recursive) {
    List<INode> list = new ArrayList<INode>();
    for (INode n : blocks.values()) {
      if (n.owner == 0 && (recursive ? isUnder(n.path, dir) && !n.path.equals(dir) : parent(n.path).equals(dir))) {
        list.add(n);
      }
    }
    return list;
  }

  /** The lock that covers this path, or null. */
  String lockOf(String path) {
    for (String l : locks) {
      if (isUnder(path, l)) {
        return l;
      }
    }
    return null;
  }
}
