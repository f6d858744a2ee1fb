/*
 * Scans the classes visible to this module's class loader for top-level classes under the given
 * package and adds each concrete Processor subclass to a Guice set binding, making a
 * Set<Processor> injectable. The scan runs when Guice calls configure; a class path that cannot be
 * read stops configuration with an unchecked error.
 */
package com.ixsadex.connectors.components.injector;

import com.google.common.reflect.ClassPath;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.connectors.components.processor.Processor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;

/**
 * Binds every concrete {@link Processor} found in a package and its sub-packages into the set that
 * {@link com.ixsadex.connectors.components.processor.ProcessorRunner} dispatches to.
 */
public class ProcessorModule extends AbstractModule {

	private final String packageName;

	public ProcessorModule(String packageName) {
		this.packageName = packageName;
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected void configure() {
		Multibinder<Processor> processors = Multibinder.newSetBinder(binder(), Processor.class);
		try {
			// Only top-level classes are scanned, so a processor declared as a nested or anonymous
			// class is never bound.
			for (ClassPath.ClassInfo info : ClassPath.from(ProcessorModule.class.getClassLoader())
					.getTopLevelClassesRecursive(packageName)) {
				Class<?> type = info.load();
				if (Processor.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
					processors.addBinding().to((Class) type);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read the processors of " + packageName, e);
		}
	}
}
