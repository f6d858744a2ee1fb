/*
 * Wires the Sitecore connector into the plugin framework through Guice. getConnectorPlugin()
 * builds one module that binds the HTTP client, Sitecore client, retryer, field-processor map,
 * item-processor factory, checker processor, SQL connection provider and Apache HTTP component
 * factories. That same module is registered for both the "content" fetcher and the validator.
 * bindFieldProcessors maps Sitecore field type names to the processor classes that handle them,
 * and it runs inside that module's configure step.
 */
package com.ixsadex.fusion.connector.plugins.sitecore;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.ixsadex.fusion.connector.checker.processor.CheckerProcessor;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.component.httpclient.ConnectionManagerBuilderFactory;
import com.ixsadex.fusion.connector.component.httpclient.HttpClientBuilderComponentFactory;
import com.ixsadex.fusion.connector.component.httpclient.impl.apache.ApacheHttpClientComponentBuilder;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPlugin;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugins.sitecore.client.DefaultSitecoreClient;
import com.ixsadex.fusion.connector.plugins.sitecore.client.SitecoreClient;
import com.ixsadex.fusion.connector.plugins.sitecore.client.http.SitecoreHttpClientProvider;
import com.ixsadex.fusion.connector.plugins.sitecore.config.SitecoreConfig;
import com.ixsadex.fusion.connector.plugins.sitecore.fetcher.SitecoreFetcher;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItem;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.DefaultSitecoreItemProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.SitecoreItemProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.factory.SitecoreItemProcessorFactory;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreCheckboxProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreDateProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreDefaultProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreFieldProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreIDProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreIntegerProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreNumberProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecorePairProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecorePasswordProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreTristageProcessor;
import com.ixsadex.fusion.connector.plugins.sitecore.retryer.SitecoreFailsafeRetryerProvider;
import com.ixsadex.fusion.connector.plugins.sitecore.sql.ConnectionProvider;
import com.ixsadex.fusion.connector.plugins.sitecore.sql.DefaultConnectionProvider;
import com.ixsadex.fusion.connector.plugins.sitecore.validation.SitecoreValidationComponent;

import javax.inject.Inject;
import javax.ws.rs.client.Client;

import org.pf4j.PluginWrapper;

public class SitecorePlugin extends ConnectorPluginModule {

    /**
     * Guice supplies the PF4J plugin wrapper, which is passed straight to the base module;
     * getPluginMetadata() is later called on that base.
     */
    @Inject
    public SitecorePlugin(PluginWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public ConnectorPlugin getConnectorPlugin() {
        // A single module instance holds every binding, and because the fetcher and the validator
        // are both given this instance, they resolve the same implementations.
        Module fetchModule = new AbstractModule() {
            protected void configure() {
                // This binding declares no scope, so a Client comes from
                // SitecoreHttpClientProvider whenever one is injected.
                bind(Client.class).toProvider(SitecoreHttpClientProvider.class);
                bind(SitecoreClient.class).to(DefaultSitecoreClient.class);

                // asEagerSingleton makes Guice build the retryer once, when the injector is
                // created, so an exception thrown by its provider surfaces at startup rather than
                // on first use.
                bind(Retryer.class).toProvider(SitecoreFailsafeRetryerProvider.class).asEagerSingleton();

                // The field-processor map is contributed through this module's own binder, so it
                // exists in whichever injector installs the module.
                SitecorePlugin.bindFieldProcessors(binder());

                // Assisted inject generates the SitecoreItemProcessorFactory implementation: its
                // methods that return SitecoreItemProcessor create DefaultSitecoreItemProcessor
                // and combine the call's arguments with injected dependencies.
                install(new FactoryModuleBuilder()
                        .implement(SitecoreItemProcessor.class, DefaultSitecoreItemProcessor.class)
                        .build(SitecoreItemProcessorFactory.class));

                // A TypeLiteral is needed because CheckerProcessor<SitecoreItem> is generic and a
                // Class literal cannot carry its type argument. Without it, injection points that
                // ask for the parameterized processor would not match this binding. With no scope
                // declared, each injection calls the provider's get() and so receives a fresh
                // processor.
                bind(new TypeLiteral<CheckerProcessor<SitecoreItem>>() {
                })
                        .toProvider(new TypeLiteral<SitecoreCheckerProcessorProvider>() {
                        });
                bind(ConnectionProvider.class).to(DefaultConnectionProvider.class);

                // Both HTTP component factories point at the Apache implementations nested in
                // ApacheHttpClientComponentBuilder, so client builders and connection-manager
                // builders come from the same library.
                bind(HttpClientBuilderComponentFactory.class).to(ApacheHttpClientComponentBuilder.ApacheHttpClientComponentFactory.class);
                bind(ConnectionManagerBuilderFactory.class).to(ApacheHttpClientComponentBuilder.ApacheConnectionManagerBuilderFactory.class);
            }
        };

        // SitecoreConfig becomes the connector's configuration type, and SitecoreFetcher is
        // registered under the name "content".
        return ConnectorPlugin.builder(getPluginMetadata(), SitecoreConfig.class)
                .withFetcher("content", SitecoreFetcher.class, fetchModule)
                .withValidator(SitecoreValidationComponent.class, fetchModule)
                .build();
    }

    /**
     * Keys are exact, case-sensitive field type strings, so several types appear in two spellings;
     * for example, "Checkbox" and "checkbox" both map to SitecoreCheckboxProcessor. Guice's
     * MapBinder rejects duplicate keys by default, so adding a string that is already present
     * fails when the injector is built. The method is public and static and takes any Binder, so
     * any module can contribute the same map.
     */
    public static void bindFieldProcessors(Binder binder) {
        // The result is injectable as Map<String, SitecoreFieldProcessor>; no scope is set on
        // these bindings here.
        MapBinder<String, SitecoreFieldProcessor> processorMap = MapBinder.newMapBinder(binder, String.class, SitecoreFieldProcessor.class);

        processorMap.addBinding("Checkbox").to(SitecoreCheckboxProcessor.class);
        processorMap.addBinding("checkbox").to(SitecoreCheckboxProcessor.class);

        // "Date", "Datetime" and "datetime" all share the date processor.
        processorMap.addBinding("Date").to(SitecoreDateProcessor.class);
        processorMap.addBinding("Datetime").to(SitecoreDateProcessor.class);
        processorMap.addBinding("datetime").to(SitecoreDateProcessor.class);
        // "unknown" is an ordinary key here and maps to the default processor, the same as the
        // plain text types.
        processorMap.addBinding("unknown").to(SitecoreDefaultProcessor.class);

        // These list, link and tree selector types, in both capitalised and lower-case spellings,
        // share SitecoreIDProcessor.
        processorMap.addBinding("Checklist").to(SitecoreIDProcessor.class);
        processorMap.addBinding("Grouped Droplink").to(SitecoreIDProcessor.class);
        processorMap.addBinding("Multilist").to(SitecoreIDProcessor.class);
        processorMap.addBinding("Multilist with Search").to(SitecoreIDProcessor.class);
        processorMap.addBinding("Treelist").to(SitecoreIDProcessor.class);
        processorMap.addBinding("TreelistEx").to(SitecoreIDProcessor.class);
        processorMap.addBinding("Droplink").to(SitecoreIDProcessor.class);
        processorMap.addBinding("Droptree").to(SitecoreIDProcessor.class);
        processorMap.addBinding("reference").to(SitecoreIDProcessor.class);
        processorMap.addBinding("tree").to(SitecoreIDProcessor.class);
        processorMap.addBinding("tree list").to(SitecoreIDProcessor.class);
        processorMap.addBinding("Treelist with Search").to(SitecoreIDProcessor.class);
        processorMap.addBinding("checklist").to(SitecoreIDProcessor.class);
        // Lower-case "attachment" maps to the ID processor, while "Attachment" further down maps
        // to the default processor; the two are separate keys because matching is case-sensitive.
        processorMap.addBinding("attachment").to(SitecoreIDProcessor.class);

        processorMap.addBinding("Integer").to(SitecoreIntegerProcessor.class);

        processorMap.addBinding("Number").to(SitecoreNumberProcessor.class);

        processorMap.addBinding("Password").to(SitecorePasswordProcessor.class);

        // Text, link, layout, security and the other types listed from here to the tristate entry
        // all share SitecoreDefaultProcessor.
        processorMap.addBinding("Rich Text").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Single-Line Text").to(SitecoreDefaultProcessor.class);

        processorMap.addBinding("Droplist").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Grouped Droplist").to(SitecoreDefaultProcessor.class);

        processorMap.addBinding("General Link").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("General Link with Search").to(SitecoreDefaultProcessor.class);

        processorMap.addBinding("Icon").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("JSON").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Sitecore User").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Datasource").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Internal Link").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Page Preview").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Query Builder").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Query Datasource").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Template Field Source").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Thumbnail").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Message Text").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Message Text Line").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("html").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("link").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("memo").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("server file").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("text").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("File Drop Area").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("File").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Image").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Multi-Line Text").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Version Identity").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Version Link").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("IFrame").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Attachment").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Custom").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Rendering Datasource").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Rules").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Security").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("lookup").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("valuelookup").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Collection Multilist").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Word Document").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Tracking").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("Layout").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("layout").to(SitecoreDefaultProcessor.class);
        processorMap.addBinding("security").to(SitecoreDefaultProcessor.class);

        processorMap.addBinding("Tristate").to(SitecoreTristageProcessor.class);

        // Both name/value list types are handled by SitecorePairProcessor.
        processorMap.addBinding("Name Lookup Value List").to(SitecorePairProcessor.class);
        processorMap.addBinding("Name Value List").to(SitecorePairProcessor.class);
    }

}
