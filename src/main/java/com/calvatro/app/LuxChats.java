/*
 * Stores each chat as its own <id>.json file in one folder and keeps a flat index.json of headings
 * (id, title, times, source), so listings never open chat files. Writers (save, delete, prune)
 * write or delete chat files, then patch the heading list and rewrite the index. Readers go
 * through index(), which serves a memoized list while the index file's size and time and the
 * folder's time are unchanged; otherwise it re-reads the index, checks it against the folder and
 * rebuilds from a scan on mismatch. Every public operation is synchronized on the instance,
 * because the cached list and the byAccount map are shared mutable state.
 */
package com.calvatro.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LuxChats {
  static final int KEEP = 80; // local chats kept; older ones pruned

  /**
   * One type serves as both a full chat and a heading row; rows built from the index have empty
   * items, so empty() is true for them and save ignores them.
   */
  static final class Chat {
    String id, title = "", src = "";
    long created, updated;
    JSONArray items = new JSONArray(), history = new JSONArray();

    /**
     * Any exception from put falls back to an empty object.
     */
    JSONObject toJson() {
      try {
        return new JSONObject().put("id", id).put("title", title).put("created", created)
            .put("updated", updated).put("src", src).put("items", items)
            .put("history", history);
      } catch (Exception e) {
        return new JSONObject();
      }
    }

    static Chat of(JSONObject o) {
      // Missing keys default through the opt getters: strings to "" and longs to 0; missing or
      // non-array items and history become new empty arrays, so later length() calls never meet
      // null.
      Chat c = new Chat();
      c.id = o.optString("id");
      c.title = o.optString("title");
      c.created = o.optLong("created");
      c.updated = o.optLong("updated");
      c.src = o.optString("src");
      c.items = o.optJSONArray("items") == null ? new JSONArray() : o.optJSONArray("items");
      c.history = o.optJSONArray("history") == null ? new JSONArray() : o.optJSONArray("history");
      return c;
    }
    /** Lightweight heading-only row carried by the index — no items/history. */
    static Chat row(String id, String title, long created, long updated, String src) {
      // Null title or src becomes "", so index writes and src checks never see null.
      Chat c = new Chat();
      c.id = id;
      c.title = title == null ? "" : title;
      c.created = created;
      c.updated = updated;
      c.src = src == null ? "" : src;
      return c;
    }

    /**
     * A chat with no items counts as empty, so save skips it until it holds its first item.
     */
    boolean empty() {
      return items.length() == 0;
    }
  }

  private final File dir;
  // Memoized index: the heading list parsed once and served from memory,
  // keyed on the index file's size+time plus the folder's time.
  private static final String INDEX = "index.json";
  /**
   * readIndex rejects any index whose "v" differs from this value, which forces a rebuild from a
   * folder scan.
   */
  private static final int INDEX_V = 1;
  private List<Chat> cached;                 // null = not yet built/loaded
  private long cachedLen = -1, cachedAt, cachedDir; // index file size/time, folder time
  private Map<String, String> byAccount;     // src -> chat id (lazy, rebuilt with cached)

  LuxChats(File dir) {
    this.dir = dir;
    if (!dir.exists()) dir.mkdirs();
  }

  static Chat fresh(long now) {
    Chat c = new Chat();
    // The id is "c" plus the millisecond time in base 36, e.g. now = 36 gives "c10".
    c.id = "c" + Long.toString(now, 36);
    c.created = now;
    c.updated = now;
    return c;
  }

  synchronized void save(Chat c) {
    if (c == null || c.empty()) return;
    // An untitled chat takes its title from its first "you" item at save time, so the chat file
    // and its heading store the same title.
    if (c.title.isEmpty()) c.title = titleOf(c.items);
    Studio.writeText(new File(dir, c.id + ".json"), c.toJson().toString()); // the chat itself
    List<Chat> rows = rowsForWrite();                  // fix just this heading — no chat read
    boolean updated = false;
    // rowsForWrite can return the cached list itself, so this patch edits the memoized headings
    // directly before writeIndex records them.
    for (Chat r : rows) {
      if (r.id.equals(c.id)) {
        r.title = c.title;
        r.created = c.created;
        r.updated = c.updated;
        r.src = c.src;
        updated = true;
        break;
      }
    }
    // A new heading is appended, so the index keeps insertion order; list() does the sorting.
    if (!updated) rows.add(Chat.row(c.id, c.title, c.created, c.updated, c.src));
    writeIndex(rows);
    // Pruning runs after the write, so the new chat is counted and, having the newest file time,
    // is kept.
    prune();
  }

  synchronized Chat load(String id) {
    String json = Studio.readText(new File(dir, id + ".json"));
    // A missing, empty or unparsable file all give null.
    if (json.isEmpty()) return null;
    try {
      return Chat.of(new JSONObject(json));
    } catch (Exception e) {
      return null;
    }
  }

  synchronized boolean delete(String id) {
    // The heading is dropped even when the file delete fails; the result reports only the file
    // delete.
    boolean ok = new File(dir, id + ".json").delete();
    List<Chat> rows = rowsForWrite();                  // drop just this heading
    List<Chat> next = new ArrayList<>();
    for (Chat r : rows) if (!r.id.equals(id)) next.add(r);
    writeIndex(next);
    return ok;
  }

  synchronized List<Chat> list() {
    List<Chat> out = new ArrayList<>(index()); // shallow copy, so sorting leaves the cache alone
    // Newest updated first; List.sort is stable, so ties keep index order.
    out.sort((a, b) -> Long.compare(b.updated, a.updated));
    return out;
  }

  /** The local chat sourced from an account chat. Heading-read with a
   *  byAccount map, not a file scan. */
  synchronized Chat localFor(String accountId) {
    // A blank id never matches, consistent with index() mapping only non-empty src values.
    if (accountId == null || accountId.isEmpty()) return null;
    // Called for its side effect: it rebuilds byAccount, which writeIndex leaves null.
    index();
    String id = byAccount == null ? null : byAccount.get(accountId);
    if (id == null) return null;
    // Returns the cached heading object itself, with empty items, not a loaded chat.
    for (Chat r : cached) {
      if (r.id.equals(id)) return r; // byAccount only lists existing ids
    }
    return null;
  }

  /** A chat hydrated from an account record — account id kept, conversation
   *  carried in items and history. */
  synchronized Chat adopted(String accountId, String title, JSONArray turns, long updated) {
    long now = System.currentTimeMillis();
    // Reuse the local chat this account chat already maps to when there is one.
    Chat c = localFor(accountId);
    boolean isNew = c == null;
    if (isNew) c = new Chat();
    if (isNew) {
      // New local chat: bump the time on the rare id collision.
      String id = "c" + Long.toString(now, 36);
      // Steps one millisecond at a time until no file has the id, e.g. "c10" taken leads to trying
      // "c11".
      while (new File(dir, id + ".json").exists()) {
        id = "c" + Long.toString(++now, 36);
      }
      c.id = id;
      // A non-positive record time falls back to now, for both created and updated.
      c.created = updated > 0 ? updated : now;
    }
    c.src = accountId == null ? "" : accountId;
    // Title order: the given title trimmed, then one derived from the turns, then a fixed text.
    c.title = title == null ? "" : title.trim();
    if (c.title.isEmpty()) c.title = LuxAccount.titleFrom(turns);
    if (c.title.isEmpty()) c.title = "A conversation";
    c.updated = updated > 0 ? updated : now;
    c.items = LuxAccount.itemsFrom(turns);
    c.history = LuxAccount.historyFrom(turns);
    // Nothing is written here; the chat reaches disk only when passed to save.
    return c;
  }

  // ── index plumbing ──
  // One flat index.json holds every heading. The folder stays the source of
  // truth: index() rebuilds from a scan only when the index is missing,
  // unreadable, or out of sync with the .json files present (an O(n) name
  // compare, no heading reads).
  private File indexFile() {
    return new File(dir, INDEX);
  }

  /** Grounding view: the headings loaded plus the .json files in the folder.
   *  Order-insensitive; handles both a missing chat and an orphan entry. */
  private boolean agrees(List<Chat> t, File[] files) {
    // A null listing agrees only with an empty heading list.
    if (files == null) return t.isEmpty();
    // Differing counts reject cheaply; equal counts still need the name check below.
    if (t.size() != files.length) return false;
    Map<String, Boolean> fileIds = new HashMap<>();
    // Drops the 5-character ".json" suffix, e.g. "c10.json" becomes "c10"; the listing filter
    // guarantees that suffix.
    for (File f : files) fileIds.put(f.getName().substring(0, f.getName().length() - 5), Boolean.TRUE);
    // A duplicate id in the index fails here, since its name was already removed.
    for (Chat r : t) if (fileIds.remove(r.id) == null) return false; // heading with no file
    return fileIds.isEmpty(); // leftover file = heading missing for it
  }

  /** The current headings, memoized. Serves from cache while the index file's
   *  size/time and the folder's time still match; otherwise re-reads the index
   *  and cross-checks, rebuilding from a scan + rewrite only on true drift. */
  private List<Chat> index() {
    File idx = indexFile();
    // A missing index reads as length -1 and time 0.
    long len = idx.exists() ? idx.length() : -1;
    long at = idx.exists() ? idx.lastModified() : 0;
    long fold = dir.lastModified();
    // byAccount must also be present, so after writeIndex nulls it the next call re-reads once
    // even though the stats match.
    if (cached != null && byAccount != null && len == cachedLen && at == cachedAt && fold == cachedDir) {
      return cached;
    }
    List<Chat> t = readIndex(idx);
    // The listing leaves out index.json itself and any file not ending in ".json".
    File[] files = dir.listFiles((d, n) -> n.endsWith(".json") && !INDEX.equals(n));
    if (t == null || !agrees(t, files)) {
      t = rebuild(files);
      writeIndex(t);
      // Stats are re-read after the rewrite so the next call can take the fast path.
      len = indexFile().exists() ? indexFile().length() : -1;
      at = indexFile().exists() ? indexFile().lastModified() : 0;
    }
    cached = t;
    cachedLen = len;
    cachedAt = at;
    // The folder time is read after any rewrite, since writing a file into the folder can change
    // it.
    cachedDir = dir.lastModified();
    byAccount = new HashMap<>();
    for (Chat r : t) {
      // The first heading for each src wins; later headings with the same src stay unmapped.
      if (r.src != null && !r.src.isEmpty() && !byAccount.containsKey(r.src)) {
        byAccount.put(r.src, r.id);
      }
    }
    return t;
  }

  /** The in-memory headings for writers (updates/deletes) — avoids re-scanning
   *  the folder on every operation. readIndex only as a fallback when uncached. */
  private List<Chat> rowsForWrite() {
    // Returns the cached list itself, not a copy, and skips the drift check that index() makes.
    if (cached != null) return cached;
    List<Chat> t = readIndex(indexFile());
    // Without a cache, the index or a scan is used; it becomes the cache only through writeIndex.
    return t != null ? t : rebuild(dir.listFiles((d, n) -> n.endsWith(".json") && !INDEX.equals(n)));
  }

  /** Headings from the flat index, or null when it is missing/malformed/old —
   *  which makes index() rebuild from a scan. */
  private List<Chat> readIndex(File idx) {
    String s = Studio.readText(idx);
    // Empty text, as from a missing file, means rebuild.
    if (s.isEmpty()) return null;
    try {
      JSONObject o = new JSONObject(s);
      if (o.optInt("v", 0) != INDEX_V) return null;
      JSONArray arr = o.optJSONArray("chats");
      if (arr == null) return null;
      List<Chat> out = new ArrayList<>();
      for (int i = 0; i < arr.length(); i++) {
        JSONObject r = arr.optJSONObject(i);
        // Entries that are not objects or lack an id are skipped rather than failing the whole
        // index.
        if (r == null) continue;
        String id = r.optString("id");
        if (id.isEmpty()) continue;
        out.add(Chat.row(id, r.optString("title"), r.optLong("created"), r.optLong("updated"),
            r.optString("src")));
      }
      return out;
    } catch (Exception e) {
      return null;
    }
  }

  /** Rebuild the index from a directory scan, reading each chat's heading once.
   *  Used when the index is missing or the index and folder disagree. id falls
   *  back to the filename when the chat has none. */
  private List<Chat> rebuild(File[] files) {
    List<Chat> out = new ArrayList<>();
    if (files == null) return out;
    for (File f : files) {
      try {
        JSONObject o = new JSONObject(Studio.readText(f));
        String id = o.optString("id");
        // A chat without an id takes its file name minus ".json".
        if (id.isEmpty()) id = f.getName().substring(0, f.getName().length() - 5);
        out.add(Chat.row(id, o.optString("title"), o.optLong("created"), o.optLong("updated"),
            o.optString("src")));
      } catch (Exception e) { // unreadable chat is skipped
      }
    }
    return out;
  }

  private void writeIndex(List<Chat> chats) {
    try {
      JSONObject root = new JSONObject();
      root.put("v", INDEX_V);
      JSONArray arr = new JSONArray();
      for (Chat c : chats) {
        JSONObject r = new JSONObject();
        r.put("id", c.id);
        r.put("title", c.title == null ? "" : c.title);
        r.put("created", c.created);
        r.put("updated", c.updated);
        r.put("src", c.src == null ? "" : c.src);
        arr.put(r);
      }
      root.put("chats", arr);
      Studio.writeText(indexFile(), root.toString());
      cached = chats; // keep the memoized copy coherent with what we just wrote
      cachedLen = indexFile().exists() ? indexFile().length() : -1;
      cachedAt = indexFile().exists() ? indexFile().lastModified() : 0;
      cachedDir = dir.lastModified();
      byAccount = null; // rebuilt lazily by the next index()
    } catch (Exception ignored) {
      // Best effort — the next index() self-heals from the .json files.
    }
  }

  private void prune() {
    File[] files = dir.listFiles((d, n) -> n.endsWith(".json") && !INDEX.equals(n));
    if (files == null || files.length <= KEEP) return;
    // Newest file time first; every position from KEEP onward is deleted, e.g. with 83 files,
    // positions 80 to 82 go.
    Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
    List<String> pruned = new ArrayList<>();
    for (int i = KEEP; i < files.length; i++) {
      String n = files[i].getName();
      // Only files actually deleted are later removed from the index.
      if (files[i].delete()) pruned.add(n.substring(0, n.length() - 5));
    }
    if (pruned.isEmpty()) return;
    List<Chat> rows = rowsForWrite();
    List<Chat> next = new ArrayList<>();
    for (Chat r : rows) if (!pruned.contains(r.id)) next.add(r);
    writeIndex(next);
  }

  static String titleOf(JSONArray items) {
    for (int i = 0; i < items.length(); i++) {
      JSONObject it = items.optJSONObject(i);
      // Only the first item whose k is "you" is used.
      if (it != null && "you".equals(it.optString("k"))) {
        // Whitespace runs collapse and a leading bracketed tag is dropped, e.g. "  [img]  hi
        // there" becomes "hi there".
        String t = it.optString("t").replaceAll("\\s+", " ").trim();
        if (t.startsWith("[") && t.contains("]")) t = t.substring(t.indexOf(']') + 1).trim();
        // An item holding only a tag still gets a title.
        if (t.isEmpty()) t = "A picture";
        // Over 48 characters keeps the first 47, trimmed, plus an ellipsis, so a title has at most
        // 48 characters.
        return t.length() > 48 ? t.substring(0, 47).trim() + "…" : t;
      }
    }
    // Used when no item has k "you".
    return "New chat";
  }
}
