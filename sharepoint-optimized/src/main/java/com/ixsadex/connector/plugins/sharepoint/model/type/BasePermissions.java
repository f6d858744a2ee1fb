package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The rights of a role definition: SharePoint's 64-bit permission mask in its low and high 32-bit halves.
 */
public class BasePermissions {
    private final long low;
    private final long high;

    @JsonCreator
    public BasePermissions(@JsonProperty("Low") long low, @JsonProperty("High") long high) {
        this.low = low;
        this.high = high;
    }

    public long getLow() {
        return low;
    }

    public long getHigh() {
        return high;
    }

    @Override
    public String toString() {
        return "BasePermissions{low=" + low + ", high=" + high + '}';
    }
}
