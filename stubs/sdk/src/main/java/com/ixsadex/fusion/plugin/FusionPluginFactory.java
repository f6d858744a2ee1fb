package com.ixsadex.fusion.plugin;

import com.google.inject.AbstractModule;
import com.google.inject.ConfigurationException;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.ProvisionException;
import com.ixsadex.fusion.plugin.exceptions.PluginManagerExceptions;

import java.lang.reflect.Modifier;

import org.pf4j.Plugin;
import org.pf4j.PluginFactory;
import org.pf4j.PluginWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates each plugin through its own Guice injector, where only the PluginWrapper is bound
 * explicitly.
 */
public class FusionPluginFactory implements PluginFactory {

  private static final Logger logger = LoggerFactory.getLogger(FusionPluginFactory.class);

  @Inject
  public FusionPluginFactory() {
  }

  @Override
  public Plugin create(final PluginWrapper pluginWrapper) {

    final String pluginClassName = pluginWrapper.getDescriptor().getPluginClass();

    logger.debug("Create instance for plugin '{}'", pluginClassName);

    final Class<?> pluginClass;
    try {
      // Loaded through the plugin's class loader so classes from the plugin's lib folder resolve.
      // NoClassDefFoundError is caught too, because a missing dependency of the plugin class
      // surfaces that way.
      pluginClass = pluginWrapper.getPluginClassLoader().loadClass(pluginClassName);
    } catch (final NoClassDefFoundError | ClassNotFoundException e) {
      throw PluginManagerExceptions
          .classNotFound(e.getMessage(), e);
    }

    // only concrete classes implementing Plugin are accepted
    int modifiers = pluginClass.getModifiers();
    // Rejected before injection, so Guice never sees an abstract type or interface here. Otherwise
    // its ConfigurationException would be reported as a lib folder conflict.
    if (Modifier.isAbstract(modifiers) || Modifier.isInterface(modifiers)
        || (!Plugin.class.isAssignableFrom((pluginClass)))) {
      throw PluginManagerExceptions
          .invalidClass(String.format("The plugin class '%s' is not valid", pluginClassName));
    }

    logger.debug("Creating plugin '{}'", pluginWrapper.getDescriptor());

    // Other dependencies of the plugin class must be resolvable by Guice just-in-time bindings.
    final Module pluginModule = new AbstractModule() {
      @Override
      protected void configure() {
        bind(PluginWrapper.class).toInstance(pluginWrapper);
      }
    };

    // now we can create instance
    try {
      Injector injector = Guice.createInjector(pluginModule);
      final Plugin plugin = (Plugin) injector.getInstance(pluginClass);
      logger.info("Created plugin instance: {}", plugin);
      if (plugin != null) {
        return plugin;
      }
    } catch (ProvisionException ex) {
      throw PluginManagerExceptions.provisionException(ex.getMessage(), ex);
    } catch (ConfigurationException ex) {
      throw PluginManagerExceptions.configurationException("You have a dependency conflict in your lib folder." +
          " Please review your plugin /lib folder and shade dependencies if needed.", ex);
    }

    logger.warn("Plugin handler not found for '{}'", pluginWrapper.getDescriptor());

    throw new NullPointerException(String.format("An issue occurred while creating the Plugin [%s]", pluginWrapper.getDescriptor().getPluginClass()));
  }

}
