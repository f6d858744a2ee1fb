/*
 * Describes one page of items to crawl from a SharePoint list as an immutable value with fluent
 * accessors. Instances are made through a builder seeded from the parent list's crawl input, and
 * build always replaces any supplied input id with one derived from that list's host, web
 * application, site, web and list identifiers.
 */
package com.ixsadex.connector.plugins.sharepoint.input.items;

import com.ixsadex.connector.plugins.sharepoint.input.lists.ListCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder(toBuilder = true)
public class ListItemPageCrawlInput implements ListItemPageInput {

	String inputId;
	String parentId;
	String webAppId;

	ListCrawlInput listInput;
	String listObjectIdentity;
	String defaultDisplayFormUrl;
	String defaultViewUrl;
	String listRelativePath;

	String inheritsRolesFrom;
	String inheritsRolesFromUrl;

	String folderPath;

	int page;
	boolean fetchAttachments;

	Set<String> parentSiteObjectIdentities;

	Integer pageCount;
	Integer pageLimit;

	String folderPosition;

	/**
	 * Seeds the web application id, the parent id (the list input's own id) and the list identity;
	 * unset fields keep builder defaults, such as page 0 and fetchAttachments false.
	 */
	public static ListItemPageCrawlInputBuilder builder(ListCrawlInput input) {
		return new ListItemPageCrawlInputBuilder()
				.webAppId(input.webAppId())
				.parentId(input.inputId())
				.listObjectIdentity(input.objectIdentity())
				.listInput(input);
	}

	public static class ListItemPageCrawlInputBuilder {

		// Always assigns a fresh input id built from the list's location plus a random suffix
		public ListItemPageCrawlInput build() {

			// listInput must be set before build, or this dereference throws NullPointerException.
			String hostname = SharePointURIs.getHostname(listInput.webInput().webApplication());
			// A toBuilder copy also gets a new id here rather than keeping the original's.
			inputId(String.format("list-item-page_%s_%s_%s_%s_%s_%s",
					hostname,
					listInput.webInput().webAppId(),
					listInput.webInput().siteGuid(),
					listInput.webInput().webGuid(),
					listInput.listGuid(),
					SharePointURIs.randomId()
			));

			// Arguments follow the field declaration order of the generated all-args constructor,
			// so reordering fields of the same type would silently swap values.
			return new ListItemPageCrawlInput(inputId, parentId, webAppId,
					listInput, listObjectIdentity, defaultDisplayFormUrl, defaultViewUrl,
					listRelativePath, inheritsRolesFrom, inheritsRolesFromUrl,
					folderPath, page, fetchAttachments, parentSiteObjectIdentities, pageCount, pageLimit, folderPosition);
		}
	}
}
