package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.request.DataBaseRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.ContentDatabaseInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.VirtualServerInput;

import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * The {@link VirtualServerProcessor} class uses the SOAP API to fetch the virtual server
 * databases starting from the {@link WebAppProcessor}
 */
@Slf4j
public class VirtualServerProcessor extends Processor<VirtualServerInput> {
    private final SOAPContent soapContent;

    @Inject
    public VirtualServerProcessor(SOAPContent soapContent) {
        this.soapContent = soapContent;
    }

    /**
     * Fetch the virtual server databases and emits candidates for
     * each content.db for next stages
     *
     * @param ctx   the TypedEmitter
     * @param input the input referring to a Sharepoint Web App
     * @return the fetch result
     */
    @Override
    public FetchResult process(TypedEmitter ctx, VirtualServerInput input) {
        try {
            // Emits one ContentDatabaseInput per database id returned. An empty set emits nothing
            // but still returns a result.
            getDataBases(input).forEach(database -> emitCandidate(ctx, input, database));
        } catch (SharePointClientException e) {
            log.error("Problem getting the virtualServer from url={}", input.webApplication(), e);
            // A SOAP failure ends this input with an error and no database candidates.
            ctx.emitError(input, e.getMessage());
        }
        return ctx.newResult();
    }

    private void emitCandidate(TypedEmitter ctx, VirtualServerInput input, String database) {
        ContentDatabaseInput candidate = ContentDatabaseInput.builder(input)
                .contentDatabaseId(database)
                .build();
        String candidateId = candidate.inputId();
        log.debug("Emitting content.database.id={} of web.app={}", candidateId, input.inputId());
        ctx.emitCandidate(candidate::toCandidate);
    }

    private Set<String> getDataBases(VirtualServerInput item)
            throws SharePointClientException {
        // The request combines the input's SOAP endpoint with its web application.
        DataBaseRequest request = DataBaseRequest.builder()
                .webContentSoapUrl(item.webContentSoapUrl())
                .webApplication(item.webApplication())
                .build();
        return soapContent.getVirtualServerDataBases(request);
    }
}
