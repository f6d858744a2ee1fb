/*
 * Expands a web application into its content databases. It asks the SOAP service for the database
 * ids of the web application and emits a ContentDatabaseInput candidate for each id;
 * ContentDatabaseProcessor then handles each of these. No checkpoint is emitted here. A listing
 * failure reports the input as an error and emits no candidates.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors;

import com.ixsadex.connector.plugins.sharepoint.client.SOAPContent;
import com.ixsadex.connector.plugins.sharepoint.client.request.DataBaseRequest;
import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.input.ContentDatabaseInput;
import com.ixsadex.connector.plugins.sharepoint.input.VirtualServerInput;
import com.ixsadex.connectors.components.processor.Processor;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;

import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class VirtualServerProcessor extends Processor<VirtualServerInput> {

    private final SOAPContent soapContent;

    @Inject
    public VirtualServerProcessor(SOAPContent soapContent) {
        this.soapContent = soapContent;
    }

    @Override
    public FetchResult process(TypedEmitter ctx, VirtualServerInput input) {
        try {
            // Only the listing is guarded. An exception thrown while emitting a candidate is not
            // caught and leaves process.
            getDataBases(input).forEach(dataBase -> emitCandidate(ctx, input, dataBase));
        } catch (SharePointClientException e) {
            log.error("Problem getting the virtualServer from url={}", input.webApplication(), e);
            ctx.emitError(input, ErrorText.of(e));
        }

        return ctx.newResult();
    }

    /**
     * The candidate is copied from the web application input through the builder, with only the
     * database id set here.
     */
    private void emitCandidate(TypedEmitter ctx, VirtualServerInput input, String dataBase) {
        ContentDatabaseInput candidate =
                ContentDatabaseInput.builder(input)
                        .contentDatabaseId(dataBase)
                        .build();
        // Read only for the debug log.
        String candidateId = candidate.inputId();
        log.debug("Emitting content.database.id={} of web.app={}", candidateId, input.inputId());
        ctx.emitCandidate(candidate::toCandidate);
    }

    /**
     * The request needs only the SOAP URL and the web application; no database id exists yet at
     * this stage.
     */
    private Set<String> getDataBases(VirtualServerInput item) throws SharePointClientException {
        DataBaseRequest request = DataBaseRequest.builder()
                .webContentSoapUrl(item.webContentSoapUrl())
                .webApplication(item.webApplication())
                .build();
        return soapContent.getVirtualServerDataBases(request);
    }
}
