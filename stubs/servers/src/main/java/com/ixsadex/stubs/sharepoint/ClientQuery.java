// Stand-in for SharePoint's client object model endpoint _vti_bin/client.svc/ProcessQuery.
package com.ixsadex.stubs.sharepoint;

import static com.ixsadex.stubs.sharepoint.SharepointData.JSON;
import static com.ixsadex.stubs.sharepoint.SharepointData.date;
import static com.ixsadex.stubs.sharepoint.SharepointData.guid;
import static com.ixsadex.stubs.sharepoint.SharepointData.list;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Interprets a ProcessQuery request body: its ObjectPaths (StaticProperty Current, Property, Method, Identity,
 * StaticMethod GetTaxonomySession) name objects of the farm, its Actions query them. Each queried object is written
 * with all its scalar properties; the Property elements of a query that carry a sub-query expand that child object
 * or collection, and a ChildItemQuery writes the items of a collection. Objects are typed by {@link Obj#type}; a new
 * object kind needs a case in {@link #property}, {@link #method} and {@link #scalars}.
 */
final class ClientQuery {

  static final String OI_PREFIX = "spobj|std";
  /**
   * Fixed instant given to every Created, TimeCreated and LastItemDeletedDate, and to any object
   * without a modified value, where SharePoint would report the times it stored.
   */
  private static final long DEFAULT_TIME = 1704067200000L;

  /** A farm object: its kind, its JSON node, the site collection it belongs to and, for collections, the items. */
  static final class Obj {
    final String type;
    final JsonNode node;
    final JsonNode owner;
    final List<Obj> items;
    String spType;
    String position;

    Obj(String type, JsonNode node, JsonNode owner, List<Obj> items) {
      this.type = type;
      this.node = node;
      this.owner = owner;
      this.items = items;
    }

    Obj typed(String spType) {
      this.spType = spType;
      return this;
    }
  }

  /** A CSOM error, answered in the ErrorInfo of the response header. */
  static final class CsomError extends RuntimeException {
    final long code;

    CsomError(long code, String message) {
      super(message);
      this.code = code;
    }
  }

  private final SharepointData data;
  private final String base;
  private final JsonNode site;
  private final JsonNode web;
  private final Map<String, Element> paths = new HashMap<>();

  ClientQuery(SharepointData data, String base, JsonNode site, JsonNode web) {
    this.data = data;
    this.base = base;
    this.site = site;
    this.web = web;
  }

  String process(String body) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    Element request = factory.newDocumentBuilder()
        .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    ArrayNode response = JSON.createArrayNode();
    // LibraryVersion is a fixed string in this stub, whereas SharePoint reports the build number
    // of the server that answered.
    ObjectNode header = response.addObject().put("SchemaVersion", "15.0.0.0").put("LibraryVersion", "16.0.0.0");
    header.putNull("ErrorInfo");
    for (Element path : children(child(request, "ObjectPaths"))) {
      paths.put(path.getAttribute("Id"), path);
    }
    try {
      for (Element action : children(child(request, "Actions"))) {
        Obj target = resolve(action.getAttribute("ObjectPathId"));
        response.add(Long.parseLong(action.getAttribute("Id")));
        if ("Query".equals(action.getTagName())) {
          response.add(write(target, child(action, "Query"), child(action, "ChildItemQuery")));
        } else {
          // Every action other than Query, including method calls and property sets, only gets an
          // IsNull answer for its target. Nothing is invoked or changed, unlike SharePoint, which
          // runs the action and returns its result.
          response.addObject().put("IsNull", target == null);
        }
      }
    } catch (CsomError e) {
      // ErrorTypeName is always SPException in this stub, while SharePoint names the exception
      // type that actually occurred, such as an argument or not-found error.
      header.putObject("ErrorInfo").put("ErrorMessage", e.getMessage()).put("ErrorCode", e.code)
          .put("ErrorTypeName", "Microsoft.SharePoint.SPException");
      response.removeAll();
      response.add(header);
    }
    return JSON.writeValueAsString(response);
  }

  private Obj resolve(String id) {
    Element path = paths.get(id);
    String name = path.getAttribute("Name");
    switch (path.getTagName()) {
      // The Name of the static property is ignored, so every StaticProperty resolves to the
      // request context.
      case "StaticProperty":
        return new Obj("Context", web, site, null);
      case "StaticMethod":
        return new Obj("TaxonomySession", data.root, site, null);
      case "Identity":
        return identity(name);
      case "Property":
        return found(property(resolve(path.getAttribute("ParentId")), name), name);
      default:
        return found(method(resolve(path.getAttribute("ParentId")), name, child(path, "Parameters")), name);
    }
  }

  private static Obj found(Obj obj, String name) {
    if (obj == null) {
      throw new CsomError(-2147024894, "The object " + name + " was not found.");
    }
    return obj;
  }

  /** Object identities look like {@code spobj|std:site:S:web:W:list:L:item:N,1}; the part before '|' is optional. */
  private Obj identity(String identity) {
    String[] parts = identity.substring(identity.indexOf('|') + 1).split(":");
    Map<String, String> keys = new HashMap<>();
    for (int i = 1; i + 1 < parts.length; i += 2) {
      keys.put(parts[i], parts[i + 1]);
    }
    if (keys.containsKey("termset") || keys.containsKey("termgroup")) {
      for (JsonNode group : list(data.root.path("termGroups"))) {
        if (group.path("id").asText().equals(keys.get("termgroup"))) {
          return new Obj("TermGroup", group, site, null);
        }
        for (JsonNode set : list(group.path("sets"))) {
          if (set.path("id").asText().equals(keys.get("termset"))) {
            return new Obj("TermSet", set, site, null);
          }
        }
      }
      throw new CsomError(-2147024894, "Term store object not found: " + identity);
    }
    JsonNode siteNode = data.siteCollections().stream()
        .filter(s -> s.path("id").asText().equalsIgnoreCase(keys.get("site"))).findFirst()
        .orElseThrow(() -> new CsomError(-2147024894, "Site not found: " + identity));
    if (keys.containsKey("list")) {
      JsonNode listNode = data.listById(siteNode, keys.get("list"));
      if (listNode == null) {
        throw new CsomError(-2130575322, "List does not exist.");
      }
      if (keys.containsKey("item")) {
        JsonNode item = SharepointData.item(listNode, Long.parseLong(keys.get("item").split(",")[0]));
        return found(item == null ? null : new Obj("Item", item, listNode, null), identity);
      }
      return new Obj("List", listNode, siteNode, null);
    }
    JsonNode webNode = keys.containsKey("web") ? data.webById(siteNode, keys.get("web")) : siteNode.path("web");
    return found(webNode == null ? null : new Obj("Web", webNode, siteNode, null), identity);
  }

  private Obj property(Obj obj, String name) {
    JsonNode n = obj.node;
    switch (obj.type + "." + name) {
      case "Context.Web":
        return new Obj("Web", web, site, null);
      case "Context.Site":
        return new Obj("Site", site, site, null);
      case "Site.RootWeb":
        return new Obj("Web", site.path("web"), site, null);
      case "Web.Lists":
        return collection("SP.ListCollection", "List", n.path("lists"), site);
      case "Web.Webs":
        return collection("SP.WebCollection", "Web", n.path("webs"), site);
      case "Web.RootFolder":
        return new Obj("Folder", n, site, null);
      case "List.RootFolder":
        return new Obj("Folder", n, obj.owner, null);
      case "Web.SiteUsers":
        return users(data.principals(false));
      case "Web.SiteGroups":
        return collection("SP.GroupCollection", "Group", JSON.valueToTree(data.principals(true)), site);
      case "Web.SiteUserInfoList":
        return new Obj("UserInfoList", n, site, null);
      case "Web.RoleDefinitions":
        return collection("SP.RoleDefinitionCollection", "RoleDefinition", data.root.path("roles"), site);
      case "Web.RoleAssignments":
      case "List.RoleAssignments":
      case "Item.RoleAssignments":
        return collection("SP.RoleAssignmentCollection", "RoleAssignment", perms(obj), site);
      case "RoleAssignment.Member":
        return member(data.principal(n.path("principal").asLong()));
      case "RoleAssignment.RoleDefinitionBindings": {
        ArrayNode roles = JSON.createArrayNode();
        n.path("roles").forEach(r -> roles.add(data.role(r.asLong())));
        return collection("SP.RoleDefinitionBindingCollection", "RoleDefinition", roles, site);
      }
      case "Group.Users": {
        List<JsonNode> members = new ArrayList<>();
        n.path("members").forEach(m -> members.add(data.principal(m.asLong())));
        return users(members);
      }
      case "User.Groups": {
        ArrayNode groups = JSON.createArrayNode();
        data.principals(true).stream().filter(g -> list(g.path("members")).contains(n.path("id"))).forEach(groups::add);
        return collection("SP.GroupCollection", "Group", groups, site);
      }
      case "List.ContentTypes":
        return new Obj("ContentTypeCollection", n, obj.owner, null);
      case "Item.ContentType":
      case "UserInfoItem.ContentType":
        return new Obj("ContentType", JSON.createObjectNode().put("Name", contentType(obj)), obj.owner, null);
      case "Item.File":
        return SharepointData.isLibrary(obj.owner) && !n.path("isFolder").asBoolean()
            ? new Obj("File", n, obj.owner, null) : null;
      case "File.Author":
      case "File.ModifiedBy":
        return member(data.principal(n.path("author").asLong(1)));
      case "Item.AttachmentFiles":
        return collection("SP.AttachmentCollection", "Attachment", attachments(obj.owner, n), obj.owner);
      case "Folder.Files":
        return collection("SP.FileCollection", "AttachmentFile", n.path("files"), obj.owner);
      case "TermStore.Groups":
        return collection("SP.Taxonomy.TermGroupCollection", "TermGroup", data.root.path("termGroups"), site);
      case "TermGroup.TermSets":
        return collection("SP.Taxonomy.TermSetCollection", "TermSet", n.path("sets"), site);
      case "Term.Parent":
        return list(obj.owner.path("terms")).stream().filter(t -> t.path("id").equals(n.path("parent")))
            .findFirst().map(t -> new Obj("Term", t, obj.owner, null)).orElse(null);
      default:
        return null;
    }
  }

  private Obj method(Obj obj, String name, Element parameters) {
    List<Element> params = children(parameters);
    String text = params.isEmpty() ? "" : params.get(0).getTextContent().trim();
    switch (obj.type + "." + name) {
      case "Site.OpenWebById": {
        JsonNode found = data.webById(site, text);
        return found == null ? null : new Obj("Web", found, site, null);
      }
      case "Site.GetChanges": {
        String token = "";
        String limit = "1000";
        for (Element p : children(params.get(0))) {
          if ("ChangeTokenStart".equals(p.getAttribute("Name"))) {
            token = p.getTextContent().trim();
          } else if ("FetchLimit".equals(p.getAttribute("Name"))) {
            limit = p.getTextContent().trim();
          }
        }
        List<ObjectNode> changes = data.changesAfter(site.path("id").asText(), token, Integer.parseInt(limit));
        return collection("SP.ChangeCollection", "Change", JSON.valueToTree(changes), site);
      }
      case "Web.GetSubwebsForCurrentUser":
        return collection("SP.WebCollection", "Web", obj.node.path("webs"), site);
      case "Web.GetFolderByServerRelativeUrl": {
        // Only an item's attachment folder (list path, then /Attachments/ and the item id)
        // resolves; any other folder URL gives null and then the not-found error, whereas
        // SharePoint opens any existing folder.
        Matcher m = Pattern.compile("(.*)/Attachments/(\\d+)/?").matcher(text);
        JsonNode listNode = m.matches() ? data.listByPath(site, m.group(1)) : null;
        JsonNode item = listNode == null ? null : SharepointData.item(listNode, Long.parseLong(m.group(2)));
        return item == null ? null
            : new Obj("Folder", JSON.createObjectNode().put("path", text).set("files", attachments(listNode, item)), listNode, null);
      }
      case "ListCollection.GetById":
        return obj.items.stream().filter(l -> l.node.path("id").asText().equalsIgnoreCase(text)).findFirst()
            .orElseThrow(() -> new CsomError(-2130575322, "List does not exist."));
      case "GroupCollection.GetById":
      case "UserCollection.GetById":
        return obj.items.stream().filter(p -> p.node.path("id").asText().equals(text)).findFirst()
            .orElseThrow(() -> new CsomError(-2146232832, "User cannot be found."));
      case "List.GetItems":
      case "UserInfoList.GetItems":
        return items(obj, params.get(0));
      case "ContentTypeCollection.GetById":
        return new Obj("ContentType", JSON.createObjectNode().put("Name", text.startsWith("0x0120") ? "Folder"
            : text.startsWith("0x0101") ? "Document" : "Item"), obj.owner, null);
      case "TaxonomySession.GetDefaultSiteCollectionTermStore":
        return new Obj("TermStore", data.root, site, null);
      case "TermSet.GetAllTerms":
        return collection("SP.Taxonomy.TermCollection", "Term", obj.node.path("terms"), obj.node);
      default:
        return null;
    }
  }

  /** List.GetItems(CamlQuery): folder scope, paging after p_ID, RowLimit, one Where/Eq and an OrderBy on ID. */
  private Obj items(Obj list, Element camlQuery) {
    String view = "";
    String folder = null;
    long after = 0;
    for (Element p : children(camlQuery)) {
      String value = p.getTextContent().trim();
      switch (p.getAttribute("Name")) {
        case "ViewXml":
          view = value;
          break;
        case "FolderServerRelativeUrl":
          folder = "Null".equals(p.getAttribute("Type")) ? null : value;
          break;
        case "ListItemCollectionPosition":
          Matcher id = Pattern.compile("p_ID=(\\d+)").matcher(value);
          after = id.find() ? Long.parseLong(id.group(1)) : 0;
          break;
        default:
      }
    }
    boolean userInfo = "UserInfoList".equals(list.type);
    List<Obj> rows = new ArrayList<>();
    List<JsonNode> source = userInfo ? data.principals(false) : list(list.node.path("items"));
    // Only the first Eq condition in the ViewXml is applied. And, Or, Neq, Gt and every other
    // comparison are ignored rather than evaluated as SharePoint does.
    Matcher eq = Pattern.compile("<Eq><FieldRef Name=\"(\\w+)\"/><Value[^>]*>([^<]*)</Value></Eq>").matcher(view);
    String field = eq.find() ? eq.group(1) : null;
    for (JsonNode item : source) {
      Obj row = userInfo ? new Obj("UserInfoItem", item, list.node, null) : new Obj("Item", item, list.node, null);
      // The Scope attribute of the view is ignored. With no folder every item is returned, and
      // with a folder every item at any depth below it, whereas SharePoint without
      // Scope="Recursive" returns only the direct children of the folder.
      boolean inFolder = folder == null || SharepointData.under(SharepointData.fileRef(list.node, item), folder)
          && !SharepointData.fileRef(list.node, item).equalsIgnoreCase(folder);
      if (item.path("id").asLong() > after && inFolder && (field == null || matches(scalars(row), field, eq.group(2)))) {
        rows.add(row);
      }
    }
    // OrderBy is honoured only as ascending or descending on ID; the FieldRef it names is not
    // read.
    int order = view.contains("Ascending=\"FALSE\"") ? -1 : 1;
    rows.sort((a, b) -> order * Long.compare(a.node.path("id").asLong(), b.node.path("id").asLong()));
    Matcher limit = Pattern.compile("<RowLimit>(\\d+)</RowLimit>").matcher(view);
    int rowLimit = limit.find() ? Integer.parseInt(limit.group(1)) : Integer.MAX_VALUE;
    Obj result = new Obj("ItemCollection", list.node, list.node, new ArrayList<>(rows.subList(0, Math.min(rowLimit, rows.size()))))
        .typed("SP.ListItemCollection");
    if (rows.size() > rowLimit) {
      result.position = "Paged=TRUE&p_ID=" + result.items.get(rowLimit - 1).node.path("id").asLong();
    }
    return result;
  }

  private static boolean matches(ObjectNode row, String field, String value) {
    JsonNode actual = row.path(field);
    return actual.isBoolean() ? actual.asBoolean() == ("1".equals(value) || "true".equalsIgnoreCase(value))
        : actual.asText().equals(value);
  }

  private JsonNode write(Obj obj, Element query, Element childItemQuery) {
    if (obj == null) {
      return JSON.nullNode();
    }
    // All scalar properties are written even when SelectAllProperties is false, while SharePoint
    // then returns only the properties the Query lists.
    ObjectNode out = scalars(obj);
    for (Element property : children(child(query, "Properties"))) {
      Element sub = child(property, "Query");
      Element subItems = child(property, "ChildItemQuery");
      if (sub != null || subItems != null || "true".equals(property.getAttribute("SelectAll"))) {
        String name = property.getAttribute("Name");
        Obj value = property(obj, name);
        if ("AttachmentFiles".equals(name) && "Item".equals(obj.type) && SharepointData.isLibrary(obj.owner)) {
          throw new CsomError(-2147024809, "Column 'Attachments' does not exist. It may have been deleted by another user.");
        }
        out.set(name, write(value, sub, subItems));
      }
    }
    if (obj.items != null) {
      ArrayNode items = out.putArray("_Child_Items_");
      obj.items.forEach(item -> items.add(write(item, childItemQuery, null)));
    }
    return out;
  }

  /** The scalar properties of an object, as the client object model names them. */
  private ObjectNode scalars(Obj obj) {
    ObjectNode out = JSON.createObjectNode();
    JsonNode n = obj.node;
    String id = n.path("id").asText();
    long modified = n.path("modified").asLong(DEFAULT_TIME);
    switch (obj.type) {
      case "Web":
      case "Site": {
        String oi = OI_PREFIX + ":site:" + obj.owner.path("id").asText() + ":web:" + n.path("web").path("id").asText(id);
        out.put("_ObjectType_", "SP." + obj.type).put("_ObjectIdentity_", oi).put("Id", guid(id))
            .put("Title", n.path("title").asText()).put("Description", n.path("description").asText())
            .put("ServerRelativeUrl", n.path("path").asText(n.path("web").path("path").asText()))
            .put("Url", base + n.path("path").asText()).put("Created", date(DEFAULT_TIME))
            .put("LastItemModifiedDate", date(modified))
            .put("HasUniqueRoleAssignments", n.has("perms") || n == obj.owner.path("web"));
        break;
      }
      case "List": {
        boolean library = SharepointData.isLibrary(n);
        String path = n.path("path").asText();
        out.put("_ObjectType_", "SP.List").put("_ObjectIdentity_", listIdentity(obj.owner, n)).put("Id", guid(id))
            .put("Title", n.path("title").asText()).put("BaseType", n.path("type").asInt())
            .put("BaseTemplate", library ? 101 : 100).put("Hidden", n.path("hidden").asBoolean())
            .put("IsCatalog", false).put("NoCrawl", n.path("noCrawl").asBoolean()).put("EnableAttachments", !library)
            .put("ItemCount", n.path("items").size()).put("HasUniqueRoleAssignments", n.has("perms"))
            .put("DefaultViewUrl", path + (library ? "/Forms/AllItems.aspx" : "/AllItems.aspx"))
            .put("DefaultDisplayFormUrl", path + (library ? "/Forms/DispForm.aspx" : "/DispForm.aspx"))
            .put("ParentWebUrl", data.webOfList(obj.owner, n).path("path").asText())
            .put("Created", date(DEFAULT_TIME)).put("LastItemModifiedDate", date(modified))
            .put("LastItemDeletedDate", date(DEFAULT_TIME));
        break;
      }
      case "Folder":
        out.put("_ObjectType_", "SP.Folder").put("ServerRelativeUrl", n.path("path").asText())
            .put("Name", n.path("title").asText()).put("WelcomePage", n.has("type") ? "" : "default.aspx")
            .put("Exists", true).put("ItemCount", n.path("items").size());
        break;
      case "Item":
        item(obj, out);
        break;
      case "File": {
        String name = n.path("name").asText();
        // The ETag carries the modified time where SharePoint puts the file's version number.
        out.put("_ObjectType_", "SP.File").put("Name", name).put("Title", name).put("Exists", true)
            .put("Length", n.path("content").asText().length()).put("ETag", "\"{" + id + "}," + modified + "\"")
            .put("ServerRelativeUrl", SharepointData.fileRef(obj.owner, n)).put("TimeCreated", date(DEFAULT_TIME))
            .put("TimeLastModified", date(modified));
        break;
      }
      case "Attachment":
      case "AttachmentFile":
        out.put("_ObjectType_", obj.type.equals("Attachment") ? "SP.Attachment" : "SP.File")
            .put("FileName", n.path("name").asText()).put("Name", n.path("name").asText())
            .put("ServerRelativeUrl", n.path("url").asText());
        break;
      case "User":
      case "Group": {
        boolean group = obj.type.equals("Group");
        out.put("_ObjectType_", "SP." + obj.type)
            .put("_ObjectIdentity_", OI_PREFIX + ":site:" + site.path("id").asText() + (group ? ":g:" : ":u:") + id)
            .put("Id", n.path("id").asInt()).put("Title", n.path("title").asText())
            .put("LoginName", n.path("login").asText(n.path("title").asText())).put("Email", n.path("email").asText())
            .put("PrincipalType", n.path("type").asInt(1)).put("IsSiteAdmin", n.path("siteAdmin").asBoolean())
            .put("IsShareByEmailGuestUser", false).put("IsEmailAuthenticationGuestUser", false);
        break;
      }
      case "UserInfoItem":
        out.put("_ObjectType_", "SP.ListItem")
            .put("_ObjectIdentity_", OI_PREFIX + ":site:" + site.path("id").asText() + ":web:"
                + site.path("web").path("id").asText() + ":list:" + SharepointData.derivedId(site.path("id").asText())
                + ":item:" + id + ",1")
            .put("Id", n.path("id").asInt()).put("ID", n.path("id").asInt()).put("Name", n.path("login").asText())
            .put("Title", n.path("title").asText()).put("EMail", n.path("email").asText())
            .put("IsSiteAdmin", n.path("siteAdmin").asBoolean());
        break;
      case "RoleAssignment":
        out.put("_ObjectType_", "SP.RoleAssignment").put("PrincipalId", n.path("principal").asInt())
            .put("_ObjectIdentity_", OI_PREFIX + ":site:" + site.path("id").asText() + ":ra:" + n.path("principal").asText());
        break;
      case "RoleDefinition":
        out.put("_ObjectType_", "SP.RoleDefinition").put("Id", n.path("id").asLong()).put("Name", n.path("name").asText())
            .put("Description", n.path("name").asText() + " permissions").put("Hidden", false)
            .put("Order", n.path("id").asLong() % 1000).put("RoleTypeKind", n.path("kind").asInt())
            .put("_ObjectIdentity_", OI_PREFIX + ":site:" + site.path("id").asText() + ":rd:" + n.path("id").asText());
        out.putObject("BasePermissions").put("_ObjectType_", "SP.BasePermissions")
            .put("Low", n.path("low").asLong()).put("High", n.path("high").asLong());
        break;
      case "ContentType":
        out.put("_ObjectType_", "SP.ContentType").put("Name", n.path("Name").asText());
        break;
      case "Change":
        out.setAll((ObjectNode) n);
        break;
      case "TermStore":
      case "TermGroup":
      case "TermSet":
      case "Term":
        if (obj.type.equals("TermStore")) {
          id = SharepointData.derivedId("termstore");
        }
        out.put("_ObjectType_", "SP.Taxonomy." + obj.type).put("Id", guid(id)).put("Name", n.path("name").asText("Terms"))
            .put("Description", n.path("description").asText())
            .put("_ObjectIdentity_", OI_PREFIX + ":" + obj.type.toLowerCase() + ":" + id);
        break;
      default:
        out.put("_ObjectType_", obj.spType != null ? obj.spType : "SP." + obj.type);
    }
    if (obj.position != null) {
      out.putObject("ListItemCollectionPosition").put("_ObjectType_", "SP.ListItemCollectionPosition")
          .put("PagingInfo", obj.position);
    } else if ("ItemCollection".equals(obj.type)) {
      out.putNull("ListItemCollectionPosition");
    }
    return out;
  }

  private void item(Obj obj, ObjectNode out) {
    JsonNode n = obj.node;
    JsonNode listNode = obj.owner;
    long itemId = n.path("id").asLong();
    String fileRef = SharepointData.fileRef(listNode, n);
    boolean folder = n.path("isFolder").asBoolean();
    boolean file = SharepointData.isLibrary(listNode) && !folder;
    String title = n.path("fields").path("Title").asText(n.path("name").asText());
    long modified = n.path("modified").asLong(DEFAULT_TIME);
    JsonNode author = data.principal(n.path("author").asLong(1));
    out.put("_ObjectType_", "SP.ListItem")
        .put("_ObjectIdentity_", listIdentity(site, listNode) + ":item:" + itemId + ",1")
        .put("Id", itemId).put("ID", itemId).put("HasUniqueRoleAssignments", n.has("perms"))
        .put("DisplayName", title).put("Title", title).put("FileRef", fileRef)
        .put("FileDirRef", SharepointData.fileDirRef(listNode, n)).put("FileLeafRef", fileRef.substring(fileRef.lastIndexOf('/') + 1))
        .put("FSObjType", folder ? 1 : 0).put("GUID", guid(SharepointData.derivedId(fileRef)))
        .put("UniqueId", guid(SharepointData.derivedId(fileRef))).put("Created", date(DEFAULT_TIME))
        .put("Modified", date(modified)).put("_ModerationStatus", n.path("moderation").asInt(0))
        .put("Attachments", n.path("attachments").size() > 0);
    out.putObject("ContentTypeId").put("StringValue", folder ? "0x0120" : file ? "0x0101" : "0x0100");
    if (author != null) {
      for (String key : new String[] {"Author", "Editor"}) {
        out.putObject(key).put("_ObjectType_", "SP.FieldUserValue").put("LookupId", author.path("id").asInt())
            .put("LookupValue", author.path("title").asText()).put("Email", author.path("email").asText());
      }
    }
    if (file) {
      out.put("File_x0020_Type", fileRef.substring(fileRef.lastIndexOf('.') + 1))
          .put("File_x0020_Size", String.valueOf(n.path("content").asText().length()));
    }
    if (n.path("fields").isObject()) {
      out.setAll((ObjectNode) n.path("fields").deepCopy());
    }
  }

  private String contentType(Obj obj) {
    if ("UserInfoItem".equals(obj.type)) {
      return obj.node.path("type").asInt(1) == 1 ? "Person" : "DomainGroup";
    }
    return obj.node.path("isFolder").asBoolean() ? "Folder"
        : SharepointData.isLibrary(obj.owner) ? "Document" : "Item";
  }

  private String listIdentity(JsonNode siteNode, JsonNode listNode) {
    JsonNode webNode = data.webOfList(siteNode, listNode);
    return OI_PREFIX + ":site:" + siteNode.path("id").asText() + ":web:"
        + (webNode == null ? "" : webNode.path("id").asText()) + ":list:" + listNode.path("id").asText();
  }

  private Obj users(List<JsonNode> principals) {
    List<Obj> items = new ArrayList<>();
    principals.forEach(p -> items.add(member(p)));
    return new Obj("UserCollection", data.root, site, items).typed("SP.UserCollection");
  }

  private Obj member(JsonNode principal) {
    return principal == null ? null : new Obj(principal.path("type").asInt(1) == 8 ? "Group" : "User", principal, site, null);
  }

  private Obj collection(String type, String itemType, JsonNode array, JsonNode owner) {
    List<Obj> items = new ArrayList<>();
    array.forEach(n -> items.add("Group".equals(itemType) ? member(n) : new Obj(itemType, n, owner, null)));
    return new Obj(type.substring(type.lastIndexOf('.') + 1), array, owner, items).typed(type);
  }

  /** The role assignments in force on a web, list or item: its own, else those of the nearest parent holding some. */
  private JsonNode perms(Obj obj) {
    if ("Item".equals(obj.type)) {
      for (JsonNode n = obj.node; n != null; n = parentFolder(obj.owner, n)) {
        if (n.has("perms")) {
          return n.path("perms");
        }
      }
      if (obj.owner.has("perms")) {
        return obj.owner.path("perms");
      }
      return perms(new Obj("Web", data.webOfList(site, obj.owner), site, null));
    }
    if ("List".equals(obj.type) && obj.node.has("perms")) {
      return obj.node.path("perms");
    }
    JsonNode webNode = "List".equals(obj.type) ? data.webOfList(site, obj.node) : obj.node;
    while (!webNode.has("perms") && webNode != site.path("web")) {
      JsonNode child = webNode;
      webNode = data.webs(site).stream().filter(w -> list(w.path("webs")).contains(child)).findFirst().orElse(site.path("web"));
    }
    return webNode.path("perms");
  }

  private static JsonNode parentFolder(JsonNode listNode, JsonNode item) {
    String dir = SharepointData.fileDirRef(listNode, item);
    return list(listNode.path("items")).stream()
        .filter(i -> i.path("isFolder").asBoolean() && SharepointData.fileRef(listNode, i).equalsIgnoreCase(dir))
        .findFirst().orElse(null);
  }

  private static JsonNode attachments(JsonNode listNode, JsonNode item) {
    ArrayNode files = JSON.createArrayNode();
    item.path("attachments").fieldNames().forEachRemaining(name -> files.addObject().put("name", name)
        .put("url", listNode.path("path").asText() + "/Attachments/" + item.path("id").asText() + "/" + name));
    return files;
  }

  static Element child(Element parent, String name) {
    for (Element e : children(parent)) {
      if (e.getTagName().equals(name)) {
        return e;
      }
    }
    return null;
  }

  static List<Element> children(Element parent) {
    List<Element> found = new ArrayList<>();
    for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        found.add((Element) n);
      }
    }
    return found;
  }
}
