/*
 * Builds a Google Drive connector config suggestion from user input. A default config map is
 * generated from GoogleDriveConfig, the converted input is set as the start items, and the result
 * is wrapped with the Google Drive type and title.
 */
package com.ixsadex.fusion.connector.plugins.googledrive.suggester;

import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestion;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestionChecker;
import com.ixsadex.fusion.connector.plugin.api.suggester.SuggesterHelper;
import com.ixsadex.fusion.connector.plugin.api.suggester.SuggesterUtils;
import com.ixsadex.fusion.connector.plugins.googledrive.GoogleDriveConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GoogleDriveConfigSuggesterComponent implements ConfigSuggesterComponent
{

    @Override
    public ConnectorConfigSuggestion suggest(String input)
    {
        // The map must hold a mutable Map under properties, or the put two lines below fails.
        Map<String, Object> suggestion = SuggesterHelper.suggestConfig(GoogleDriveConfig.class);
        // Put replaces any initialItemIds already in the generated config with this fixed-size
        // list.
        List<String> startLinks = Arrays.asList(SuggesterUtils.suggestedInputToStartLink(input));
        ((Map)suggestion.get("properties")).put("initialItemIds", startLinks);
        return new ConnectorConfigSuggestion(suggestion, ConnectorConfigSuggestionChecker.GOOGLE_DRIVE.getFullType(), ConnectorConfigSuggestionChecker.GOOGLE_DRIVE.getTitle());
    }
}
