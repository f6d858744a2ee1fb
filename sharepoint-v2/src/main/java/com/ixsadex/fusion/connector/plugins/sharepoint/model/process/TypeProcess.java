/*
 * Abstract base model holding a SharePoint type name, which the constructor sets and the public
 * setter can replace later.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;

public abstract class TypeProcess extends BaseModel {

    protected String sharepointType;

    public TypeProcess(String sharepointType) {
        this.sharepointType = sharepointType;
    }

    public void setSharepointType(String sharepointType) {
        this.sharepointType = sharepointType;
    }

    public String getSharepointType() {
        return sharepointType;
    }
}
