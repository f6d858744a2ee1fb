package com.ixsadex.fusion.connector.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.support.fs.FSFile;

/**
 * Rejects files and directories that lie deeper below their start path than the config allows.
 */
public interface FSDepthLimitValidator extends Validator<FSFile, FetchInputValidationResult> {
}
