/*
 * Guice wiring for the SharePoint fetcher: HTTP client, retry, online authentication, login
 * sessions, MapDB storage, config filterers, the shared processors, list validation and version
 * lookup. Interfaces are mapped to their default implementations, and concrete classes are bound
 * to themselves. Every binding is in Singleton scope, so an injector built from this module
 * creates at most one instance of each type and hands that same instance to every class that asks
 * for it. Nothing here depends on the order of the bind calls.
 */
package com.ixsadex.connector.plugins.sharepoint;

import com.google.inject.AbstractModule;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.acls.GroupSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.attachments.AttachmentSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.items.ListItemSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.lists.ListSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.sites.WebSharedProcessor;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ExtensionConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CacheCloseableManager;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.TermsStorageMapDb;
import com.ixsadex.connector.plugins.sharepoint.fetcher.validation.ListIncludeValidator;
import com.ixsadex.connector.plugins.sharepoint.helper.ExportDirectoryProvider;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.mapdb.SharepointMapdb;
import com.ixsadex.connector.plugins.sharepoint.online.DefaultLoginSessionStore;
import com.ixsadex.connector.plugins.sharepoint.online.DefaultSharepointOnlineAuthenticator;
import com.ixsadex.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.connector.plugins.sharepoint.provider.CloseableHttpClientProvider;
import com.ixsadex.connector.plugins.sharepoint.provider.SharepointVersionProvider;
import com.ixsadex.connector.plugins.sharepoint.retryer.SharepointFailsafeRetryer;
import com.ixsadex.fusion.connector.component.Retryer;

import javax.inject.Singleton;

import org.apache.http.impl.client.CloseableHttpClient;

public class FetcherModule extends AbstractModule {

  protected void configure() {
    // The client comes from CloseableHttpClientProvider, and Singleton scope means that provider
    // runs at most once per injector. After that, every consumer shares the one client.
    bind(CloseableHttpClient.class).toProvider(CloseableHttpClientProvider.class).in(Singleton.class);
    // Code that asks for the generic Retryer receives the SharePoint Failsafe-based
    // implementation.
    bind(Retryer.class).to(SharepointFailsafeRetryer.class).in(Singleton.class);
    // The authenticator and the login session store are each held as one instance per injector.
    // Any state they keep is therefore seen by every class that injects them.
    bind(SharepointOnlineAuthenticator.class).to(DefaultSharepointOnlineAuthenticator.class).in(Singleton.class);
    bind(LoginSessionStore.class).to(DefaultLoginSessionStore.class).in(Singleton.class);
    // A concrete class bound to itself is built by Guice directly. This line only adds the scope,
    // so there is one shared instance instead of a new one per injection point.
    bind(SharepointHttpClient.class).in(Singleton.class);
    bind(ExportDirectoryProvider.class).in(Singleton.class);
    // The MapDB wrapper, the closeable cache manager and the terms store are single instances.
    // Consumers therefore read and write the same storage objects.
    bind(SharepointMapdb.class).in(Singleton.class);
    bind(CacheCloseableManager.class).in(Singleton.class);
    bind(TermsStorageMapDb.class).in(Singleton.class);
    bind(RegexConfigFilterer.class).in(Singleton.class);
    bind(ExtensionConfigFilterer.class).in(Singleton.class);
    // The web, list, list item, group and attachment processors are each created once and shared
    // across the fetcher.
    bind(WebSharedProcessor.class).in(Singleton.class);
    bind(ListSharedProcessor.class).in(Singleton.class);
    bind(ListItemSharedProcessor.class).in(Singleton.class);
    bind(GroupSharedProcessor.class).in(Singleton.class);
    bind(AttachmentSharedProcessor.class).in(Singleton.class);
    bind(ListIncludeValidator.class).in(Singleton.class);
    bind(SharepointVersionProvider.class).in(Singleton.class);
  }
}
