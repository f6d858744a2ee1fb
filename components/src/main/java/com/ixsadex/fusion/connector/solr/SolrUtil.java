package com.ixsadex.fusion.connector.solr;

import com.ixsadex.fusion.connector.solr.compat.SolrCompatibility;
import com.ixsadex.fusion.connector.zk.ZkUtil;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses zk for discovery by default.
 *
 * Provides several convenience wrappings around Solr.
 *
 */
public class SolrUtil {

    private static final Logger logger = LoggerFactory.getLogger(SolrUtil.class);

    /**
     * 'Z' is a literal here, so no zone conversion happens. The formatted value must already be in
     * UTC, or the suffix is wrong.
     */
    public static final DateTimeFormatter SOLR_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Uses a 60 s connection timeout and a 120 s socket timeout, with ZooKeeper hosts and chroot
     * taken from ZkUtil.
     */
    public static SolrClient createSolrClient() {
        return createSolrClient(null, null, 60_000, 120_000);
    }

    /**
     * Same settings as createSolrClient(), but typed as CloudSolrClient. split breaks on
     * whitespace, so "zk1:2181 zk2:2181" gives two hosts. A null hosts string fails here with
     * NullPointerException.
     */
    public static CloudSolrClient newSolrClient() {
        return SolrCompatibility.createSolrClient(60_000, 120_000,
                Arrays.asList(Objects.requireNonNull(StringUtils.split(ZkUtil.getZkHostsString()))), ZkUtil.getZkChrootString());
    }

    /**
     * Returns a cloud Solr Client, configured with timeouts
     *
     * @param zkHosts        zk hosts. If null, then this is inferred from ZkUtil
     * @param zkChrootString chroot string. Ignored and inferred from ZkUtil when zkHosts is null
     * @return solr client to zk hosts
     */
    @SuppressWarnings("WeakerAccess")
    public static SolrClient createSolrClient(List<String> zkHosts, String zkChrootString, int connectionTimeoutMs, int socketTimeoutMs) {
        // When zkHosts is null the caller's zkChrootString is discarded, so hosts and chroot
        // always come from the same source.
        if (zkHosts == null) {
            zkHosts = Arrays.asList(Objects.requireNonNull(StringUtils.split(ZkUtil.getZkHostsString())));
            zkChrootString = ZkUtil.getZkChrootString();
        }

        return SolrCompatibility.createSolrClient(connectionTimeoutMs, socketTimeoutMs, zkHosts, zkChrootString);
    }

    /**
     * commitWithin is in milliseconds. The log records Solr's qtime for the call.
     */
    public static UpdateResponse add(SolrClient client, String col, SolrInputDocument doc, int commitWithin) throws SolrServerException, IOException {
        UpdateResponse res = client.add(col, doc, commitWithin);
        logger.info("Solr Call - op=addDoc, col={}, commitWithin={}, qtime={}", col, commitWithin, res.getQTime());
        return res;
    }

    public static UpdateResponse add(SolrClient client, String col, Collection<SolrInputDocument> docs, int commitWithin) throws SolrServerException, IOException {
        UpdateResponse res = client.add(col, docs, commitWithin);
        // numDocs is read after the add, from the collection the caller passed in.
        logger.info("Solr Call - op=addDocs, col={}, commitWithin={}, numDocs={}, qtime={}", col, commitWithin, docs.size(), res.getQTime());
        return res;
    }

    public static QueryResponse query(SolrClient client, String col, SolrQuery query) throws SolrServerException, IOException {
        QueryResponse res = client.query(col, query);
        logger.info("Solr Call - op=query, col={}, q={}, numFound={}, qtime={}",
                col, query, res.getResults().getNumFound(), res.getQTime());
        return res;
    }

    /**
     * commitMsg is only logged and is never sent to Solr.
     */
    public static UpdateResponse commit(SolrClient client, String col, String commitMsg) throws SolrServerException, IOException {
        UpdateResponse res = client.commit(col);
        logger.info("Solr Call - op=commit, col={}, qtime={}, commitMsg={}", col, res.getQTime(), commitMsg);
        return res;
    }

    public static UpdateResponse deleteById(SolrClient client, String col, String id) throws SolrServerException, IOException {
        UpdateResponse res = client.deleteById(col, id);
        logger.info("Solr Call - op=deleteById, col={}, qtime={}, id={}", col, res.getQTime(), id);
        return res;
    }

    public static UpdateResponse deleteByQuery(SolrClient client, String col, String query) throws SolrServerException, IOException {
        UpdateResponse res = client.deleteByQuery(col, query);
        logger.info("Solr Call - op=deleteByQuery, col={}, qtime={}, query={}", col, res.getQTime(), query);
        return res;
    }

    /**
     * Returns the first indexed field value found matching the specified id. Be careful with this for multi-valued fields
     * since you may get a different result each time this is queried. Returns null if no doc with this id or no such field exists.
     *
     * @param client    the solr client used to query for this id.
     * @param col       the collection.
     * @param id        the id of the doc. Usually this needs to be a full id.
     * @param fieldName the indexed field containing the field value.
     * @return the field's value or null if not found
     */
    public static <T> T getFirstFieldValueById(SolrClient client, String col, String id, String fieldName) throws SolrServerException, IOException {
        // escape the id so query syntax characters in it are matched literally
        SolrQuery q = new SolrQuery("id: " + (id == null ? null : ClientUtils.escapeQueryChars(id)));
        // A null id builds the query "id: null", which searches for the literal term null rather
        // than failing.
        QueryResponse res = client.query(col, q);
        logger.info("Solr Call - op=query, col={}, q={}, numFound={}, qtime={}",
                col, q, res.getResults().getNumFound(), res.getQTime());

        // Returns null when nothing matches, and getFirstValue also gives null when the field is
        // absent. The cast to T is unchecked, so a wrong T fails later at the caller with
        // ClassCastException.
        if (res.getResults().isEmpty()) {
            return null;
        }

        //noinspection unchecked
        return (T) res.getResults().get(0).getFirstValue(fieldName);

    }
}
