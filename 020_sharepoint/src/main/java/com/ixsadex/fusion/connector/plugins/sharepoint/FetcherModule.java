/*
 * Guice wiring for the SharePoint fetcher. It maps the HTTP client, retryer, online authenticator
 * and login session store interfaces to their implementations. It also puts those and the storage,
 * filterer, shared processor, validator and version-provider classes in singleton scope. Every
 * consumer built by the same injector therefore receives one shared instance of each type. The
 * module holds no state and needs no call order; it only declares bindings.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint;

import com.google.inject.AbstractModule;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.acls.GroupSharedProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.attachments.AttachmentSharedProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.items.ListItemSharedProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.lists.ListSharedProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.sites.WebSharedProcessor;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ExtensionConfigFilterer;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.RegexConfigFilterer;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.CacheCloseableManager;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.TermsStorageMapDb;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation.ListIncludeValidator;
import com.ixsadex.fusion.connector.plugins.sharepoint.helper.ExportDirectoryProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.mapdb.SharepointMapdb;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultLoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.DefaultSharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.LoginSessionStore;
import com.ixsadex.fusion.connector.plugins.sharepoint.online.SharepointOnlineAuthenticator;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.CloseableHttpClientProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.SharepointVersionProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.retryer.SharepointFailsafeRetryer;

import javax.inject.Singleton;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Installed by the plugin in two places: inside the content fetcher's combined module and on its
 * own for the validator.
 */
public class FetcherModule extends AbstractModule {
    @Override
    protected void configure() {
        // The client is built by CloseableHttpClientProvider rather than by a constructor.
        // Singleton scope means the provider is asked once per injector, so all components in that
        // injector share one client.
        bind(CloseableHttpClient.class).toProvider(CloseableHttpClientProvider.class).in(Singleton.class);
        // Anything that injects the generic Retryer interface receives SharepointFailsafeRetryer,
        // one instance per injector.
        bind(Retryer.class).to(SharepointFailsafeRetryer.class).in(Singleton.class);
        // The authenticator and the session store are interface bindings in singleton scope, so
        // every injection point in one injector sees the same authenticator and the same store.
        bind(SharepointOnlineAuthenticator.class).to(DefaultSharepointOnlineAuthenticator.class).in(Singleton.class);
        bind(LoginSessionStore.class).to(DefaultLoginSessionStore.class).in(Singleton.class);
        // From here on, concrete classes are bound to themselves only to fix their scope. Without
        // these lines Guice would still create them just in time, but it would make a new instance
        // for each injection unless the class itself carries a scope annotation.
        bind(SharepointHttpClient.class).in(Singleton.class);
        bind(ExportDirectoryProvider.class).in(Singleton.class);
        // The MapDB and cache classes are single instances, so all callers in one injector work
        // against the same storage objects.
        bind(SharepointMapdb.class).in(Singleton.class);
        bind(CacheCloseableManager.class).in(Singleton.class);
        bind(TermsStorageMapDb.class).in(Singleton.class);
        bind(RegexConfigFilterer.class).in(Singleton.class);
        bind(ExtensionConfigFilterer.class).in(Singleton.class);
        // The web, list, item, group and attachment processors are one instance each per injector,
        // so any state they hold is shared by every caller.
        bind(WebSharedProcessor.class).in(Singleton.class);
        bind(ListSharedProcessor.class).in(Singleton.class);
        bind(ListItemSharedProcessor.class).in(Singleton.class);
        bind(GroupSharedProcessor.class).in(Singleton.class);
        bind(AttachmentSharedProcessor.class).in(Singleton.class);
        bind(ListIncludeValidator.class).in(Singleton.class);
        bind(SharepointVersionProvider.class).in(Singleton.class);
    }
}
