/*
 * Jackson model of one SharePoint web (site) response, with its identity, dates, role assignments,
 * role definitions, child webs and root folder. JSON aliases let both upper-case REST names and
 * lower-case names fill the same field. Fields marked WRITE_ONLY are read during deserialization
 * but left out of serialized output. The accessors turn a missing collection into an empty list
 * and a missing id into "" with a warning log, so callers can walk the web tree without null
 * checks. Child webs come either from the "Webs" JSON property or from a later setWebCollection
 * call.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.ChangedTokenObjectIdentity;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.role.RoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.role.RoleAssignmentCollection;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.role.RoleDefinition;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.role.RoleDefinitionCollection;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Web extends ObjectType {
    /**
     * Filled from either "objectIdentity" or "_ObjectIdentity_" and written back as
     * "objectIdentity"; webObjectIdentity() reads its id.
     */
    @JsonProperty(value = "objectIdentity")
    @JsonAlias("_ObjectIdentity_")
    public ChangedTokenObjectIdentity objectIdentity;

    /**
     * WRITE_ONLY: Jackson fills this from "RoleAssignments" but never writes it out;
     * roleAssignments() unwraps it.
     */
    @JsonProperty(value = "RoleAssignments", access = JsonProperty.Access.WRITE_ONLY)
    private RoleAssignmentCollection roleAssignments;

    /**
     * Accepts "spId" or "Id" on input; guid() extracts the string id from it.
     */
    @JsonProperty(value = "spId")
    @JsonAlias("Id")
    public SPId spId;

    @JsonProperty(value = "RootFolder", access = JsonProperty.Access.WRITE_ONLY)
    public SPFolder rootFolder;

    @JsonProperty(value = "Webs", access = JsonProperty.Access.WRITE_ONLY)
    private WebCollection webs;

    @JsonProperty(value = "RoleDefinitions", access = JsonProperty.Access.WRITE_ONLY)
    private RoleDefinitionCollection roleDefinitions;

    /**
     * Boxed so an absent JSON value stays null; hasUniqueRoleAssignments() maps null to false.
     */
    @JsonProperty(value = "hasUniqueRoleAssignments")
    @JsonAlias("HasUniqueRoleAssignments")
    private Boolean hasUniqueRoleAssignments;

    // Gets the created date of the web site.
    @JsonProperty(value = "created", access = JsonProperty.Access.WRITE_ONLY)
    @JsonAlias("Created")
    public SPDate created;

    // The date when an item in the site was last modified.
    @JsonProperty(value = "modified", access = JsonProperty.Access.WRITE_ONLY)
    @JsonAlias("LastItemModifiedDate")
    public SPDate lastItemModifiedDate;

    // Gets the App Instance ID of the web site.
    public SPId appInstanceId;

    // Returns the current change token for the web site object.
    public ChangeToken currentChangeToken;

    // Gets the title of the web site.
    public String title;

    // Gets the server-relative URL of the web site.
    public String serverRelativeUrl;

    // Specifies a description for the web site.
    public String description;

    // Gets the absolute URL for the web site.
    public String url;

    /**
     * Private, so outside code cannot construct a Web with new; Jackson can still call it
     * reflectively.
     */
    private Web() {

    }

    // The collection of webs
    public WebCollection webs() {
        return webs;
    }

    // The collection of webs
    public List<Web> children() {
    	// Null when the response had no "Webs" and setWebCollection was never called (or was given
    	// null); an empty list lets callers iterate without checks.
    	if (webs == null) {
    		return Collections.emptyList();
    	}
        return webs.webs();
    }

    /**
     * Unlike roleAssignments(), this returns the raw wrapper, which may be null.
     */
    public RoleAssignmentCollection roleAssignmentCollection() {
        return roleAssignments;
    }

    /**
     * @return the collection of role assignments
     */
    public List<RoleAssignment> roleAssignments() {
    	if (roleAssignments == null) {
    		return Collections.emptyList();
    	}
        return roleAssignments.roleAssignments();
    }

    /**
     * @return the collection of role definitions
     */
    public List<RoleDefinition> roleDefinitions() {
    	// No "RoleDefinitions" in the response gives an empty list, not null.
    	if (roleDefinitions == null) {
    		return Collections.emptyList();
    	}
        return roleDefinitions.roleDefinitions();
    }

    /**
     * Both failure paths return "", so a caller sees the same result whether objectIdentity is
     * null or its id is empty; only the log message differs.
     */
    public String webObjectIdentity() {
        if (objectIdentity == null) {
            log.warn("Problem getting the id of SP.Web={}", this);
            return "";
        }
        Optional<String> optionalOI = objectIdentity.id();
        if (!optionalOI.isPresent()) {
            log.warn("The objectIdentity of SP.Web={} is not present", this);
            return "";
        }
        return optionalOI.get();
    }

    /**
     * Same pattern as webObjectIdentity() but reads spId; a null spId and an absent id both give
     * "".
     */
    public String guid() {
        if (spId == null) {
            log.warn("Problem getting the id of SP.Web={}", this);
            return "";
        }
        Optional<String> spIdString = spId.id();
        if (!spIdString.isPresent()) {
            log.warn("The id of SP.Web={} is not present", this);
            return "";
        }
        return spIdString.get();
    }

    // Gets a value indicating whether the site contains unique role assignments.
    public boolean hasUniqueRoleAssignments() {
        // Boolean.TRUE.equals avoids unboxing a null, so a missing flag reads as false.
        return Boolean.TRUE.equals(hasUniqueRoleAssignments);
    }

    // Get the welcomePage from rootFolder
    public Optional<String> welcomePage() {
    	// Empty when rootFolder is null, its welcomePage is null, or the page is ""; a welcomePage
    	// of "SitePages/Home.aspx" comes back as Optional.of("SitePages/Home.aspx").
    	return Optional.ofNullable(rootFolder)
				.map(e -> e.welcomePage)
				.filter(f -> !Strings.isNullOrEmpty(f));
    }

    // Get the isWOPIEnabled from rootFolder
    public Optional<Boolean> isWOPIEnabled() {
    	// Empty when rootFolder is null or its isWOPIEnabled is null; otherwise wraps the flag
    	// as-is, including false.
    	return Optional.ofNullable(rootFolder)
				.map(e -> e.isWOPIEnabled)
				.filter(f -> f != null);
    }

    /**
     * Replaces whatever Jackson read from "Webs"; afterwards webs() and children() read the new
     * collection.
     */
    public void setWebCollection(WebCollection webCollection) {
        webs = webCollection;
    }

    /**
     * Prints nested collections and rootFolder too; the warning logs in webObjectIdentity() and
     * guid() use it, so those lines can be long.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("webs", webs)
                .add("title", title)
                .add("serverRelativeUrl", serverRelativeUrl)
                .add("roleDefinitions", roleDefinitions)
                .add("roleAssignments", roleAssignments)
                .add("hasUniqueRoleAssignments", hasUniqueRoleAssignments)
                .add("description", description)
                .add("spId", spId)
                .add("lastItemModifiedDate", lastItemModifiedDate)
                .add("appInstanceId", appInstanceId)
                .add("created", created)
                .add("currentChangeToken", currentChangeToken)
                .add("url", url)
                .add("rootFolder", rootFolder)
                .toString();
    }
}
