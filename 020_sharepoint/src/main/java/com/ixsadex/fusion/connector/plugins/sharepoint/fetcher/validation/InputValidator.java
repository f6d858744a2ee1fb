/*
 * Decides whether a crawled URL or file path passes the web application's regex and file-extension
 * filters. The constructor merges the configured inclusive regexes with those derived from the
 * restrict-to-specific-items settings, builds a RegexChecker and an ExtensionChecker from the
 * filter sets, and records whether each filter is empty. isPathIncluded and isExtensionIncluded
 * then accept everything when their filter is empty and otherwise defer to the matching checker.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.validation;

import com.ixsadex.fusion.connector.checker.checkers.pattern.ExtensionChecker;
import com.ixsadex.fusion.connector.checker.checkers.pattern.RegexChecker;
import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.config.RegexConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.WebApplicationConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.fusion.schema.Builder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * Class handles validation of data that gets indexed based on the configured input properties
 */
public class InputValidator {
	private final RegexChecker regexChecker;
	private final ExtensionChecker extensionChecker;

	private final boolean regexDisabled;
	private final boolean extensionDisabled;

	@Inject
	public InputValidator(SharepointConfig config) {
		WebApplicationConfig webApplicationConfig = config.properties().webApplication();

		// A fresh mutable set is needed because SharepointUtil is handed this set to add derived
		// regexes to; a null configured collection just leaves it empty.
		Set<String> inclusiveRegexesSet = new HashSet<>();
		if (webApplicationConfig.inclusiveRegexes() != null) {
			inclusiveRegexesSet.addAll(webApplicationConfig.inclusiveRegexes());
		}
		SharepointUtil.generateInclusiveRegexesFromRestrictToSpecificItems(inclusiveRegexesSet, webApplicationConfig);

		RegexConfig regexConfig = Builder.create(RegexConfig.class)
				.set(RegexConfig::regexConfig,
						Builder.create(RegexConfig.Properties.class)
								.set(RegexConfig.Properties::exclusiveRegexes, webApplicationConfig.exclusiveRegexes())
								.set(RegexConfig.Properties::inclusiveRegexes, inclusiveRegexesSet)
								.get())
				.get();
		this.regexChecker = new RegexChecker(regexConfig.regexConfig());
		// Regex filtering is switched off only when the exclusive set and the merged inclusive set
		// are both empty, so regexes derived from restricted items alone are enough to switch it
		// on.
		this.regexDisabled = Stream.of(
				config.properties().webApplication().exclusiveRegexes(),
				inclusiveRegexesSet
		).allMatch(Set::isEmpty);

		ExtensionConfig extensionConfig = Builder.create(ExtensionConfig.class)
				.set(ExtensionConfig::extensionConfig,
						Builder.create(ExtensionConfig.Properties.class)
								.set(ExtensionConfig.Properties::excludedFileExtensions, explodeExtensions(webApplicationConfig.excludedFileExtensions()))
								.set(ExtensionConfig.Properties::includedFileExtensions, explodeExtensions(webApplicationConfig.includedFileExtensions()))
								.get())
				.get();
		this.extensionChecker = new ExtensionChecker(extensionConfig.extensionConfig());
		// Extension filtering is skipped only when both the configured included and excluded
		// extension sets are empty; otherwise every path goes through the checker.
		this.extensionDisabled = Stream.of(
				config.properties().webApplication().excludedFileExtensions(),
				config.properties().webApplication().includedFileExtensions()
		).allMatch(Set::isEmpty);
	}

	public boolean isPathIncluded(String url) {
		return regexDisabled || regexChecker.apply(() -> url).passed();
	}

	public boolean isExtensionIncluded(String path) {
		return extensionDisabled || extensionChecker.apply(() -> path).passed();
	}

	/**
	 * Splits each entry on commas, so one configured value "pdf,docx" becomes two extensions; null
	 * stays null, and nothing is trimmed, so "pdf, docx" yields " docx" with a leading space.
	 */
	private Set<String> explodeExtensions(Set<String> exts) {
		if (exts == null) {
			return null;
		}
		Set<String> result = new HashSet<>();
		for (String ext : exts) {
			result.addAll(Arrays.asList(ext.split(",")));
		}
		return result;
	}
}
