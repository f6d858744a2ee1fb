package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

@ObjectSchema
public interface StrayDeletionSettings extends Model {
    @Property(title = "Enable Stray Deletion", order = 1, description = "When enabled, items not re-encountered in the " +
        "current crawl are deleted from the content collection. Defaults to true.")
    @BooleanSchema(defaultValue = true)
    boolean enableStrayDeletion();

    /**
     * No default is annotated. The nested object carries its own field defaults.
     */
    @Property(title = "Circuit Breaker Settings", order = 2, description = "Settings that control the circuit " +
        "breaker, which prevents mass deletion when an unusually high percentage of items are identified as stray " +
        "in a crawl.")
    CircuitBreakerSettings circuitBreakerSettings();

    @ObjectSchema
    interface CircuitBreakerSettings extends Model {
        /**
         * This field is read as a percentage in the range 0 to 100, with a default of 80. For
         * example, with 1,000 indexed items, the default allows up to 800 stray deletions, and
         * more than 800 is over the threshold.
         */
        @Property(title = "Stray Deletion Threshold (%)", order = 1, description = "Maximum percentage of indexed " +
            "items that may be deleted as stray in a crawl. If the total stray item exceeds this percentage, " +
            "the circuit breaker blocks the deletion to prevent accidental data loss. Accepts values from 0 to " +
            "100. Defaults to 80.")
        @NumberSchema(defaultValue = 80, minimum = 0, maximum = 100)
        int percentageThreshold();

        /**
         * Per its description, the threshold above only matters while this flag is true.
         */
        @Property(title = "Enable Circuit Breaker", order = 2, description = "When enabled, stray deletion is " +
            "blocked if the percentage of items to be deleted exceeds the configured threshold. Disable only if " +
            "unconditional stray deletion is " + "required regardless of volume. Defaults to true.")
        @BooleanSchema(defaultValue = true)
        boolean enableCircuitBreaker();
    }
}
