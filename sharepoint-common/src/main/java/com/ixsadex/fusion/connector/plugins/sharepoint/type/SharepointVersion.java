package com.ixsadex.fusion.connector.plugins.sharepoint.type;

/**
 * The SharePoint release a datasource talks to; on-premises releases are told apart by the
 * MicrosoftSharePointTeamServices header.
 */
public enum SharepointVersion {
  SP_2010, SP_2013, SP_2016, SP_2019, SP_ONLINE
}
