package com.ixsadex.connector.plugins.sharepoint.exception;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Recognises the failure of a list item request that asked for the Vroom fields (VroomItemID, VroomDriveID) of a
 * list that has none: SharePoint answers that the field or property does not exist.
 */
public final class VroomFieldFailure {

    private VroomFieldFailure() {}

    public static boolean isMissingVroomField(Throwable failure) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = failure; t != null && seen.add(t); t = t.getCause()) {
            String text = ExceptionMatchText.messageOf(t);
            if (text != null && text.contains("Vroom") && text.contains("does not exist")) {
                return true;
            }
        }
        return false;
    }
}
