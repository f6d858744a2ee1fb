// Stand-in for the content of a SharePoint on-premises farm: the data model the stand-in server answers from.
package com.ixsadex.stubs.sharepoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The farm's content, read from a JSON data file (see {@code sharepoint/site.json}): "principals" (users, domain
 * groups and SharePoint groups, shared by all site collections), "roles" (role definitions), "termGroups" and
 * "siteCollections", each {"id", "web"}; a web holds "id", "title", "path" (server relative URL), "lists", "webs"
 * and optional "perms" (unique role assignments) and "noIndex"; a list holds "id", "title", "path", "type" (base
 * type), "items"; an item holds "id", "name" or fields, "folder", "content", "attachments", "perms".
 * <p>
 * The change log is applied from a second JSON file: each change names its object ("item" + "list", "list", "web",
 * "group"), its SharePoint change type, and is applied to the content when it is read (DeleteObject removes, Add
 * inserts "value", MemberAdd/MemberDelete edit a group, any other type merges "set"). Each change gets a sequence
 * number and the time it was applied, which make its change token.
 */
public class SharepointData {

  static final ObjectMapper JSON = new ObjectMapper();
  static final String[] CHANGE_TYPES = {"NoChange", "Add", "Update", "DeleteObject", "Rename", "MoveAway",
      "MoveInto", "Restore", "RoleAdd", "RoleDelete", "RoleUpdate", "AssignmentAdd", "AssignmentDelete",
      "MemberAdd", "MemberDelete", "SystemUpdate", "Navigation", "ScopeAdd", "ScopeDelete"};
  private static final long TICKS_AT_EPOCH = 621355968000000000L;

  final ObjectNode root;
  /** Applied changes, oldest first: the change record the ProcessQuery GetChanges call returns. */
  final List<ObjectNode> changeLog = new ArrayList<>();
  private long lastChange;

  public SharepointData(Path file) throws IOException {
    this.root = (ObjectNode) JSON.readTree(file.toFile());
  }

  public JsonNode account() {
    return root.path("account");
  }

  public List<JsonNode> siteCollections() {
    return list(root.path("siteCollections"));
  }

  /** The site collection whose root web path is the longest prefix of the server relative path, or null. */
  public JsonNode siteCollection(String path) {
    JsonNode best = null;
    for (JsonNode site : siteCollections()) {
      String root = site.path("web").path("path").asText();
      if (under(path, root) && (best == null || root.length() > best.path("web").path("path").asText().length())) {
        best = site;
      }
    }
    return best;
  }

  /** The web of the site collection whose path is the longest prefix of the server relative path. */
  public JsonNode web(JsonNode site, String path) {
    JsonNode web = site.path("web");
    for (boolean deeper = true; deeper; ) {
      deeper = false;
      for (JsonNode sub : list(web.path("webs"))) {
        if (under(path, sub.path("path").asText())) {
          web = sub;
          deeper = true;
          break;
        }
      }
    }
    return web;
  }

  public List<JsonNode> webs(JsonNode site) {
    List<JsonNode> all = new ArrayList<>();
    collectWebs(site.path("web"), all);
    return all;
  }

  private static void collectWebs(JsonNode web, List<JsonNode> into) {
    into.add(web);
    list(web.path("webs")).forEach(sub -> collectWebs(sub, into));
  }

  public JsonNode webById(JsonNode site, String id) {
    return webs(site).stream().filter(w -> id.equalsIgnoreCase(w.path("id").asText())).findFirst().orElse(null);
  }

  /** The web holding the list, found among all webs of the site collection. */
  public JsonNode webOfList(JsonNode site, JsonNode list) {
    return webs(site).stream().filter(w -> list(w.path("lists")).contains(list)).findFirst().orElse(null);
  }

  public JsonNode listById(JsonNode site, String id) {
    for (JsonNode web : webs(site)) {
      for (JsonNode list : list(web.path("lists"))) {
        if (id.equalsIgnoreCase(list.path("id").asText())) {
          return list;
        }
      }
    }
    return null;
  }

  public JsonNode listByPath(JsonNode site, String path) {
    for (JsonNode web : webs(site)) {
      for (JsonNode list : list(web.path("lists"))) {
        if (under(path, list.path("path").asText())) {
          return list;
        }
      }
    }
    return null;
  }

  public static JsonNode item(JsonNode list, long id) {
    return list(list.path("items")).stream().filter(i -> i.path("id").asLong() == id).findFirst().orElse(null);
  }

  public static boolean isLibrary(JsonNode list) {
    return list.path("type").asInt() == 1;
  }

  /** Server relative URL of an item: its file in a library, its "N_.000" form in a list. */
  public static String fileRef(JsonNode list, JsonNode item) {
    return isLibrary(list) || item.path("isFolder").asBoolean()
        ? fileDirRef(list, item) + "/" + item.path("name").asText()
        : fileDirRef(list, item) + "/" + item.path("id").asText() + "_.000";
  }

  public static String fileDirRef(JsonNode list, JsonNode item) {
    String folder = item.path("folder").asText("");
    return list.path("path").asText() + (folder.isEmpty() ? "" : "/" + folder);
  }

  public JsonNode principal(long id) {
    return list(root.path("principals")).stream().filter(p -> p.path("id").asLong() == id).findFirst().orElse(null);
  }

  public List<JsonNode> principals(boolean groups) {
    List<JsonNode> found = new ArrayList<>();
    for (JsonNode p : list(root.path("principals"))) {
      if ((p.path("type").asInt(1) == 8) == groups) {
        found.add(p);
      }
    }
    return found;
  }

  public JsonNode role(long id) {
    return list(root.path("roles")).stream().filter(r -> r.path("id").asLong() == id).findFirst().orElse(null);
  }

  /**
   * Applies the changes after the first {@code applied} of the array, in order: each one edits the content and
   * joins the change log. Returns how many changes of the array are applied now.
   */
  public synchronized int applyChanges(JsonNode changes, int applied) {
    List<JsonNode> all = list(changes);
    for (JsonNode change : all.subList(Math.min(applied, all.size()), all.size())) {
      apply(change);
    }
    return all.size();
  }

  private void apply(JsonNode change) {
    int type = changeType(change.path("type").asText());
    ObjectNode record = JSON.createObjectNode();
    JsonNode site;
    ArrayNode owner;
    JsonNode target;
    if (change.has("site") && !change.has("group")) {
      site = siteCollection(change.path("site").asText());
      owner = (ArrayNode) root.path("siteCollections");
      target = site;
      record.put("_ObjectType_", "SP.ChangeSite");
    } else if (change.has("group")) {
      site = change.has("site") ? siteCollection(change.path("site").asText()) : siteCollections().get(0);
      owner = (ArrayNode) root.path("principals");
      target = principal(change.path("group").asLong());
      record.put("_ObjectType_", "SP.ChangeGroup").put("GroupId", change.path("group").asInt());
    } else if (change.has("list")) {
      site = siteCollection(change.path("list").asText());
      JsonNode list = listByPath(site, change.path("list").asText());
      JsonNode web = webOfList(site, list);
      record.put("WebId", guid(web.path("id").asText())).put("ListId", guid(list.path("id").asText()));
      if (change.has("item")) {
        owner = (ArrayNode) list.path("items");
        target = item(list, change.path("item").asLong());
        record.put("_ObjectType_", "SP.ChangeItem").put("ItemId", change.path("item").asInt());
      } else {
        owner = (ArrayNode) web.path("lists");
        target = list;
        record.put("_ObjectType_", "SP.ChangeList");
      }
    } else {
      site = siteCollection(change.path("web").asText());
      JsonNode web = web(site, change.path("web").asText());
      owner = (ArrayNode) webs(site).stream().filter(w -> list(w.path("webs")).contains(web)).findFirst()
          .map(w -> w.path("webs")).orElse(JSON.createArrayNode());
      target = web;
      record.put("_ObjectType_", "SP.ChangeWeb").put("WebId", guid(web.path("id").asText()));
    }
    long millis = lastChange = Math.max(Instant.now().toEpochMilli(), lastChange + 1);
    String siteId = site.path("id").asText();
    record.put("ChangeType", type).put("SiteId", guid(siteId)).put("Time", date(millis));
    record.putObject("ChangeToken").put("_ObjectType_", "SP.ChangeToken")
        .put("StringValue", String.format("1;1;%s;%d;%d", siteId, TICKS_AT_EPOCH + millis * 10000, changeLog.size() + 1));
    changeLog.add(record);
    if ("DeleteObject".equals(CHANGE_TYPES[type])) {
      remove(owner, target);
    } else if ("Add".equals(CHANGE_TYPES[type]) && change.has("value")) {
      owner.add(change.path("value").deepCopy());
    } else if (CHANGE_TYPES[type].startsWith("Member")) {
      ArrayNode members = ((ObjectNode) target).withArray("members");
      remove(members, change.path("user"));
      if ("MemberAdd".equals(CHANGE_TYPES[type])) {
        members.add(change.path("user"));
      }
    } else if (target != null && change.has("set")) {
      ((ObjectNode) target).setAll((ObjectNode) change.path("set").deepCopy());
    }
    if (target instanceof ObjectNode) {
      ((ObjectNode) target).put("modified", millis);
    }
  }

  private static int changeType(String name) {
    for (int i = 0; i < CHANGE_TYPES.length; i++) {
      if (CHANGE_TYPES[i].equalsIgnoreCase(name)) {
        return i;
      }
    }
    return Integer.parseInt(name);
  }

  private static void remove(ArrayNode array, JsonNode value) {
    for (int i = array.size() - 1; i >= 0; i--) {
      if (array.get(i).equals(value)) {
        array.remove(i);
      }
    }
  }

  /** The changes of the site collection after the change token, at most {@code limit}, oldest first. */
  public synchronized List<ObjectNode> changesAfter(String siteId, String token, int limit) {
    String[] parts = token.split(";");
    long ticks = parts.length > 3 ? Long.parseLong(parts[3]) : 0;
    long number = parts.length > 4 ? Long.parseLong(parts[4]) : -1;
    List<ObjectNode> found = new ArrayList<>();
    for (ObjectNode change : changeLog) {
      String[] mine = change.path("ChangeToken").path("StringValue").asText().split(";");
      long t = Long.parseLong(mine[3]);
      boolean after = t > ticks || (t == ticks && Long.parseLong(mine[4]) > number);
      if (after && mine[2].equalsIgnoreCase(siteId) && found.size() < limit) {
        found.add(change);
      }
    }
    return found;
  }

  static List<JsonNode> list(JsonNode array) {
    List<JsonNode> items = new ArrayList<>();
    array.forEach(items::add);
    return items;
  }

  static boolean under(String path, String prefix) {
    String p = path.toLowerCase(), q = prefix.toLowerCase();
    return p.equals(q) || p.startsWith(q.endsWith("/") ? q : q + "/");
  }

  static String guid(String id) {
    return "/Guid(" + id + ")/";
  }

  static String date(long millis) {
    return "/Date(" + millis + ")/";
  }

  /** A stable GUID derived from a name, for objects the data file gives no id (the user information list). */
  static String derivedId(String name) {
    return UUID.nameUUIDFromBytes(name.getBytes()).toString();
  }
}
