package com.ixsadex.fusion.connector.checker.checkers;

import com.ixsadex.fusion.connector.checker.input.CheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.schema.Model;

/**
 * Decides whether one input passes the limits of its config C.
 */
public interface Checker<I extends CheckerInput, C extends Model> {
  CheckerResult apply(I input);
}
