package com.ixsadex.connector.plugins.sharepoint.input.changes;

import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * This object class wraps a {@link CheckPointInput} as the input for its changes.
 *
 * The {@link #parentId} and the {@link #webAppId} are taken from the wrapped {@link CheckPointInput}, and the
 * {@link #inputId} is derived from the wrapped input's id.
 */
@Builder(toBuilder = false)
@ToString
@Getter(value = AccessLevel.PUBLIC)
@Accessors(fluent = true)
@EqualsAndHashCode
public final class ChangesInput implements SharePointInput {

    private final String inputId;
    private final String parentId;
    private final String webAppId;
    private final CheckPointInput checkPointInput;


    /**
     * parentId is the checkpoint's own id, which makes each changes input a child of the
     * checkpoint it wraps.
     */
    public static ChangesInputBuilder builder(CheckPointInput input) {
        return new ChangesInputBuilder()
                .webAppId(input.webAppId())
                .parentId(input.inputId())
                .checkPointInput(input);
    }

    public static class ChangesInputBuilder {
        public ChangesInput build() {
            // build() always replaces any inputId given to the builder with one derived from the
            // wrapped checkpoint, so checkPointInput must be set first. For example, checkpoint id
            // "cp1" gives "changes_input_cp1".
            inputId(String.format("changes_input_%s", checkPointInput.inputId()));
            return new ChangesInput(inputId, parentId, webAppId, checkPointInput);
        }
    }

}
