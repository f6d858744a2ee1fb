/*
 * Abstract base for SharePoint processing requests. It stores the web application URL, site
 * collection URL and site collection object identity, and passes the type name up to TypeProcess.
 * Its abstract Builder holds the same three values as public fields, and subclass builders forward
 * them to their constructors in create().
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;

public abstract class BaseProcess extends TypeProcess {

    protected final String webApplicationUrl;
    protected final String siteCollectionUrl;
    protected final String siteCollectionObjectIdentity;

    /**
     * The type name goes to TypeProcess first; the three location values are then stored
     * unchanged, and null is allowed.
     */
    public BaseProcess(String webApplicationUrl,
                       String sharepointType,
                       String siteCollectionUrl,
                       String siteCollectionObjectIdentity) {
        super(sharepointType);
        this.webApplicationUrl = webApplicationUrl;
        this.siteCollectionUrl = siteCollectionUrl;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
    }

    public String getWebApplicationUrl() {
        return webApplicationUrl;
    }

    public String getSiteCollectionUrl() {
        return siteCollectionUrl;
    }

    public String getSiteCollectionObjectIdentity() {
        return siteCollectionObjectIdentity;
    }

    /**
     * Declares no create() of its own, so objects come only from subclass builders that override
     * create() from BaseModel.Builder.
     */
    public static abstract class Builder extends BaseModel.Builder {

        public String webApplicationUrl;
        public String siteCollectionUrl;
        public String siteCollectionObjectIdentity;
    }
}
