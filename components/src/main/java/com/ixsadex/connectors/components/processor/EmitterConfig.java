package com.ixsadex.connectors.components.processor;

/**
 * How {@link TypedEmitter} emits errors: with or without a retry policy. The injected default emits them
 * without one.
 */
public class EmitterConfig {

	private final boolean retryPolicyEnabled;
	private final int maxRetries;
	private final int retryDelayInSeconds;

	public EmitterConfig() {
		this(false, 0, 0);
	}

	public EmitterConfig(boolean retryPolicyEnabled, int maxRetries, int retryDelayInSeconds) {
		this.retryPolicyEnabled = retryPolicyEnabled;
		this.maxRetries = maxRetries;
		this.retryDelayInSeconds = retryDelayInSeconds;
	}

	public boolean isRetryPolicyEnabled() {
		return retryPolicyEnabled;
	}

	public int maxRetries() {
		return maxRetries;
	}

	public int retryDelayInSeconds() {
		return retryDelayInSeconds;
	}
}
