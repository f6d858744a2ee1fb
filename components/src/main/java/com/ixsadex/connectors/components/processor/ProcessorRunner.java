package com.ixsadex.connectors.components.processor;

import com.ixsadex.connectors.components.processor.model.GsonModel;
import com.ixsadex.connectors.components.processors.IncompatibleDataInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.ContentFetcher;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Runs the processor of a fetch input: the input is read back into its stored class ({@link GsonModel#of}) and
 * given to the processor whose type argument is that class. An input no processor takes, such as stored data that
 * no longer reads ({@link IncompatibleDataInput}), is answered with an error on its id.
 */
public class ProcessorRunner {

	private final Map<Class<?>, Processor<Object>> processors = new HashMap<>();
	private final EmitterConfig config;

	@Inject
	@SuppressWarnings("unchecked")
	public ProcessorRunner(Set<Processor> processors, EmitterConfig config) {
		this.config = config;
		for (Processor processor : processors) {
			this.processors.put(inputType(processor.getClass()), processor);
		}
	}

	public FetchResult process(ContentFetcher.FetchContext context, FetchInput input) {
		TypedEmitter emitter = new TypedEmitter(config, context);
		GsonModel.TypedInput typed = GsonModel.of(input);
		Processor<Object> processor = processors.get(typed.getClass());
		if (processor == null) {
			String error = typed instanceof IncompatibleDataInput ? ((IncompatibleDataInput) typed).error()
					: "No processor takes inputs of type " + typed.getClass().getName();
			emitter.emitErrorWithNoRetry(typed, error);
			return emitter.newResult();
		}
		return processor.process(emitter, typed);
	}

	private static Class<?> inputType(Class<?> processorClass) {
		for (Class<?> c = processorClass; c != null; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Processor.class) {
				return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
			}
		}
		throw new IllegalArgumentException(processorClass + " does not name its input type");
	}
}
