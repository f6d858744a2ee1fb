/*
 * Builds and writes the grep-able SharePoint diagnostic lines. Static factories return fluent
 * builders, one per line kind, that collect fields and render them in a fixed key order when log
 * is called; three other static methods write their line directly. Every value passes through
 * value(), which turns null or empty into the placeholder and percent-escapes whitespace and
 * control characters so each field stays one token. All output goes through write(), which builds
 * the line inside a try block. Failures on loss lines are classified by walking the cause chain
 * for a code, an HTTP status and a request id.
 */
package com.ixsadex.connector.plugins.sharepoint.helper;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointItemRequestException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointWcfException;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleDefinition;

import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;

/**
 * Single owner of grep-able {@code sharepoint-*} log lines: every line is a prefix followed by
 * key=value pairs in call order (logfmt), and this class is where failures are classified into
 * code, status and request id for those lines.
 */
public final class SharepointLogLines {

    private static final String RUN = "run";
    /**
     * Prefixed to a numeric status when an exception carries no error code; e.g. status 404
     * renders code=HTTP_404.
     */
    private static final String HTTP_PREFIX = "HTTP_";
    private static final String KEY_REASON = "reason";
    private static final String KEY_LIST = "list";
    private static final String KEY_SITE = "site";
    private static final String KEY_PAGE = "page";
    private static final String KEY_ITEM = "item";
    private static final String KEY_CODE = "code";
    private static final String KEY_LIMIT = "limit";
    /**
     * These two carry their leading space because they are appended directly rather than through
     * key().
     */
    private static final String URL_FIELD = " url=";
    private static final String FOLDER_FIELD = " folder=";

    // line prefixes: grep these to find each kind of line
    static final String LOSS_PREFIX = "sharepoint-loss";
    static final String PAGE_SUMMARY_PREFIX = "sharepoint-page-summary";
    static final String LIST_START_PREFIX = "sharepoint-list-start";
    static final String LIST_SKIPPED_PREFIX = "sharepoint-list-skipped";
    /** Per-item skip */
    static final String ITEM_SKIPPED_PREFIX = "sharepoint-item-skipped";
    /** Per-role-assignment skip */
    static final String ROLE_SKIPPED_PREFIX = "sharepoint-role-skipped";
    /** Per-batch missing rights */
    static final String RIGHTS_MISSING_PREFIX = "sharepoint-rights-missing";
    /** Guest-user flags unavailable for a site collection */
    static final String GUEST_FLAGS_PREFIX = "sharepoint-guest-flags-unavailable";
    /** Value used for an absent or empty value - keeps columns greppable */
    static final String MISSING = "-";

    /**
     * Private constructor, because only the static members are used.
     */
    private SharepointLogLines() {
    }

    /**
     * Each factory takes only the fields that every line of its kind needs; the remaining fields
     * are set on the returned builder before log is called.
     */
    public static Loss loss(LossReason reason, String listId, String siteUrl) {
        return new Loss(reason, listId, siteUrl);
    }

    public static PageSummary pageSummary(String listId, String siteUrl) {
        return new PageSummary(listId, siteUrl);
    }

    public static ListStart listStart(String listId, String siteUrl) {
        return new ListStart(listId, siteUrl);
    }

    public static ListSkipped listSkipped(String listId, String siteUrl) {
        return new ListSkipped(listId, siteUrl);
    }

    public static ItemSkipped itemSkipped(SkipReason reason, String listId, String siteUrl) {
        return new ItemSkipped(reason, listId, siteUrl);
    }

    /**
     * First code found in the cause chain; cyclic chains terminate via identity dedup. An
     * uncoded chain renders the simple class name so {@code code=} is never empty
     */
    static String codeOf(final Throwable failure) {
        // With no failure, the column gets the placeholder, so a Loss with neither failure nor
        // code prints code=-.
        if (failure == null) {
            return MISSING;
        }
        // e.g. a wrapper around an item exception with error code X yields X; when no link yields
        // a code, the outermost exception's simple class name is used instead.
        final String code = firstInChain(failure, SharepointLogLines::codeOfOne);
        return code != null ? code : failure.getClass().getSimpleName();
    }

    /**
     * HTTP status of the first exception in the cause chain carrying one, or null when nothing
     * in the chain does
     */
    static Integer statusOf(final Throwable failure) {
        if (failure == null) {
            return null;
        }
        // An item status of -1 counts as none, so the walk moves on; e.g. an item exception with
        // -1 wrapping a client exception with 503 yields 503.
        final String status = firstInChain(failure, one -> {
            if (one instanceof SharepointItemRequestException) {
                final int value = ((SharepointItemRequestException) one).getStatusCode();
                return value == -1 ? null : String.valueOf(value);
            }
            if (one instanceof SharePointClientException) {
                return String.valueOf(((SharePointClientException) one).getStatusCode());
            }
            return null;
        });
        // The reader returns strings because firstInChain is typed to String, so the status is
        // parsed back into an Integer here.
        return status == null ? null : Integer.valueOf(status);
    }

    /**
     * Request id of the first exception in the cause chain carrying one, or null
     */
    static String requestIdOf(final Throwable failure) {
        if (failure == null) {
            return null;
        }
        return firstInChain(failure, SharepointLogLines::requestIdOfOne);
    }

    /**
     * Only client exceptions carry a request id; a null id from one lets the walk continue to its
     * cause.
     */
    private static String requestIdOfOne(final Throwable one) {
        if (one instanceof SharePointClientException) {
            return ((SharePointClientException) one).getRequestId();
        }
        return null;
    }

    /**
     * First non-null answer from {@code reader} walking the cause chain outermost-first, with
     * identity dedup so cyclic chains terminate
     */
    private static String firstInChain(final Throwable failure,
                                       final Function<Throwable, String> reader) {
        // An identity set rather than an equals-based one, so a cause that compares equal to an
        // earlier one is still read, and only a true revisit stops the loop.
        final Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = failure;
        // seen.add returns false on a revisit, which ends the walk; e.g. A caused by B caused by A
        // reads A, then B, then stops with null.
        while (current != null && seen.add(current)) {
            final String found = reader.apply(current);
            if (found != null) {
                return found;
            }
            try {
                // A RuntimeException from getCause ends the walk, and the method returns null
                // instead of propagating it.
                current = current.getCause();
            } catch (final RuntimeException ignored) {
                break;
            }
        }
        return null;
    }

    /**
     * Preference within one link is the item exception's error code, then its status as HTTP_n
     * unless it is -1, then a client exception's status. Any other throwable goes to
     * SharepointItemRequestException.codeOf, and a null answer there moves the walk to the cause.
     */
    private static String codeOfOne(final Throwable one) {
        if (one instanceof SharepointItemRequestException) {
            final SharepointItemRequestException item = (SharepointItemRequestException) one;
            if (item.getErrorCode() != null) {
                return item.getErrorCode();
            }
            // e.g. an item exception with no error code and status 429 gives HTTP_429; status -1
            // gives null, so its cause is examined.
            return item.getStatusCode() == -1 ? null : HTTP_PREFIX + item.getStatusCode();
        }
        if (one instanceof SharePointClientException) {
            return HTTP_PREFIX + ((SharePointClientException) one).getStatusCode();
        }
        return SharepointItemRequestException.codeOf(one);
    }

    /** Percent-encodes whitespace/control so every logfmt value stays one greppable token */
    private static String value(Object raw) {
        // Null and empty both end in the placeholder below.
        final String str = raw == null ? "" : raw.toString();
        if (str.isEmpty()) {
            return MISSING; // a blank token would collapse the column out of greps
        }
        final StringBuilder out = new StringBuilder(str.length());
        // Escaping works per UTF-16 char, so a surrogate pair passes through unchanged, since
        // neither half is whitespace, a space char or a control char.
        for (int i = 0; i < str.length(); i++) {
            final char chr = str.charAt(i);
            // The three tests overlap and together cover ASCII whitespace, Unicode space
            // separators and control characters; e.g. a space becomes %20, a tab %09, a no-break
            // space %A0, and U+2003 becomes %u2003.
            if (Character.isWhitespace(chr) || Character.isSpaceChar(chr) || Character.isISOControl(chr)) {
                // %-escape, with the %u escape for codes past Latin-1
                out.append(chr <= 0xFF ? String.format("%%%02X", (int) chr) : String.format("%%u%04X", (int) chr));
            } else {
                out.append(chr);
            }
        }
        return out.toString();
    }

    private static void key(final StringBuilder line, final String key, final Object value) {
        // Adds the leading space itself, so each builder starts from the bare prefix and every
        // key() call adds exactly one field.
        line.append(' ').append(key).append('=').append(value(value));
    }

    /** Writes only non-zero counts */
    private static void positive(final StringBuilder line, final String key, final Integer count) {
        // Null and zero are both left out; e.g. aborted=0 never appears, while aborted=3 does.
        if (count != null && count != 0) {
            key(line, key, count);
        }
    }

    /** One failure-tolerant channel: formatting and logging never abort the caller */
    private static void write(final Logger logger, final boolean warn, final LineSource source) {
        // The catch is on Exception, not Throwable, so Errors such as OutOfMemoryError still
        // propagate.
        try {
            final String line = source.format();
            // Loss, guest-flags and rights-missing lines use warn; page-summary, list-start,
            // list-skipped, item-skipped and role-skipped lines use info.
            if (warn) {
                logger.warn(line);
            } else {
                logger.info(line);
            }
        } catch (final Exception ignored) {
            // a log line must never abort the caller
        }
    }

    /** sharepoint-role-skipped reason=no-level-grants-read assignment=&lt;id&gt; principal=&lt;type&gt; levels=&lt;ids|-&gt; */
    public static void roleSkipped(final Logger logger, final SharepointRoleAssignment assignment) {
        // Every part tolerates null, so a null assignment still logs assignment=- principal=-
        // levels=-; the lambda keeps this string building inside write's try block.
        write(logger, false, () -> "sharepoint-role-skipped reason=no-level-grants-read "
                + "assignment=" + value(assignment == null ? null : assignment.getId())
                + " principal=" + value(principalTypeOf(assignment))
                + " levels=" + value(levelIds(assignment)));
    }

    /**
     * Returns null at the first missing link, which value() then renders as the placeholder.
     */
    private static String principalTypeOf(final SharepointRoleAssignment assignment) {
        if (assignment == null || assignment.getMember() == null
                || assignment.getMember().getPrincipalType() == null) {
            return null;
        }
        return assignment.getMember().getPrincipalType().toString();
    }

    /** Comma-joined level ids, or null when there are none */
    private static String levelIds(final SharepointRoleAssignment assignment) {
        // A null definition or one without an id is written as the placeholder so positions stay
        // aligned; e.g. id 5 followed by a null entry renders 5,-.
        final List<SharepointRoleDefinition> definitions = assignment == null
                ? null : assignment.getRoleDefinitions();
        if (definitions == null || definitions.isEmpty()) {
            return null;
        }
        final StringBuilder ids = new StringBuilder();
        for (final SharepointRoleDefinition definition : definitions) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(definition == null || definition.getId() == null ? MISSING : definition.getId());
        }
        return ids.toString();
    }

    /**
     * Compact failure summary: ClassName [status=N|code=C]
     */
    public static String failureSummary(final Throwable failure) {
        // A null failure yields the word none, not the placeholder.
        if (failure == null) {
            return "none";
        }
        final String name = failure.getClass().getSimpleName();
        // Only the outermost exception is inspected, unlike codeOf, so a client exception wrapped
        // in another shows just the wrapper's class name.
        if (failure instanceof SharePointClientException) {
            return name + " status=" + ((SharePointClientException) failure).getStatusCode();
        }
        if (failure instanceof SharepointWcfException) {
            return name + " code=" + ((SharepointWcfException) failure).getErrorCode();
        }
        return name;
    }

    /**
     * sharepoint-guest-flags-unavailable reason=... site=... - warns that guest-user flags
     * could not be determined for the site collection
     */
    public static void guestFlagsUnavailable(final Logger logger, final String siteCollectionUrl,
                                             final Throwable failure) {
        write(logger, true, () -> {
            final StringBuilder line = new StringBuilder(GUEST_FLAGS_PREFIX);
            // Spaces in the summary become colons before value() runs, so a summary of
            // SharePointClientException status=404 renders
            // reason=SharePointClientException:status=404 rather than a %20 escape.
            key(line, KEY_REASON, failureSummary(failure).replace(' ', ':'));
            // Appended by hand with a leading space, giving the same shape key() would.
            line.append(" site=").append(value(siteCollectionUrl));
            return line.toString();
        });
    }

    /**
     * sharepoint-rights-missing object_type=&lt;TYPE&gt; doc=&lt;id&gt; dropped=N
     * kept=M - warns how many entries were dropped and kept for a document
     */
    public static void rightsMissing(final Logger logger, final String objectType, final String documentId,
                                     final int dropped, final int kept) {
        write(logger, true, () -> {
            final StringBuilder line = new StringBuilder(RIGHTS_MISSING_PREFIX);
            // The counts are boxed and go through key(), not positive(), so zero still prints,
            // e.g. dropped=0 kept=4.
            key(line, "object_type", objectType);
            key(line, "doc", documentId);
            key(line, "dropped", dropped);
            key(line, "kept", kept);
            return line.toString();
        });
    }

    /** Renders one line - see each builder's class comment for the exact shape */
    private interface LineSource {
        /**
         * Lets write() defer rendering, so its try block covers building the line as well as
         * logging it.
         */
        String format();
    }

    /** sharepoint-loss run=RunId reason=LossReason list=ListId site=SiteUrl [page=P] [item=ItemId] code=Code [status=S request_id=R] [doc_emitted=1] [url=Url] [folder=Folder] */
    public static final class Loss implements LineSource {

        private final LossReason reason;
        private final String listId;
        private final String siteUrl;
        private String runId;
        /**
         * The has flags record that the setter was called, so a value set to null prints the
         * placeholder while an unset field is left off the line entirely.
         */
        private boolean hasPage;
        private Integer page;
        private boolean hasItem;
        private String item;
        private Throwable failure;
        private String code;
        private boolean docEmitted;
        private boolean hasUrl;
        private String url;
        private boolean hasFolder;
        private String folder;

        private Loss(final LossReason reason, final String listId, final String siteUrl) {
            this.reason = reason;
            this.listId = listId;
            this.siteUrl = siteUrl;
        }

        /** Run id, or absent/null when there is none */
        public Loss runId(final Optional<String> runId) {
            // A null Optional is treated like an empty one, so the line shows run=-.
            this.runId = runId == null ? null : runId.orElse(null);
            return this;
        }

        public Loss runId(final String runId) {
            this.runId = runId;
            return this;
        }

        /** Included once set, even when null; omitted until set */
        public Loss page(final Integer page) {
            this.hasPage = true;
            this.page = page;
            return this;
        }

        /** List item id; included once set, even when null */
        public Loss item(final String item) {
            this.hasItem = true;
            this.item = item;
            return this;
        }

        /** Classified into code+status+request_id */
        public Loss failure(final Throwable failure) {
            // When set, this overrides any value given to code(), because format consults the
            // explicit code only while failure is null.
            this.failure = failure;
            return this;
        }

        /** Used as the code when no failure is set */
        public Loss code(final String code) {
            this.code = code;
            return this;
        }

        /** Adds doc_emitted=1 to the line */
        public Loss docEmitted() {
            this.docEmitted = true;
            return this;
        }

        public Loss url(final String url) {
            this.hasUrl = true;
            this.url = url;
            return this;
        }

        public Loss folder(final String folder) {
            this.hasFolder = true;
            this.folder = folder;
            return this;
        }

        @Override
        public String format() {
            // Run, reason, list and site always appear in this order, even as the placeholder, so
            // the columns line up across loss lines.
            final StringBuilder line = new StringBuilder(LOSS_PREFIX);
            key(line, RUN, runId);
            key(line, KEY_REASON, reason);
            key(line, KEY_LIST, listId);
            key(line, KEY_SITE, siteUrl);
            if (hasPage) {
                key(line, KEY_PAGE, page);
            }
            if (hasItem) {
                key(line, KEY_ITEM, item);
            }
            // An explicit code wins only when there is no failure. e.g. code("TIMEOUT") alone
            // prints code=TIMEOUT; with a failure the chain is classified and the explicit code is
            // ignored; with neither, code=-.
            key(line, KEY_CODE, failure == null && code != null ? code : codeOf(failure));
            final Integer status = statusOf(failure);
            final String requestId = requestIdOf(failure);
            // Status and request_id are written as a pair whenever either one exists, so a status
            // with no id prints status=404 request_id=-.
            if (status != null || requestId != null) {
                key(line, "status", status);
                key(line, "request_id", requestId);
            }
            if (docEmitted) {
                // Appended literally because the value is always 1.
                line.append(" doc_emitted=1");
            }
            if (hasUrl) {
                line.append(URL_FIELD).append(value(url));
            }
            if (hasFolder) {
                line.append(FOLDER_FIELD).append(value(folder));
            }
            return line.toString();
        }

        /** warn channel */
        public void log(final Logger logger) {
            write(logger, true, this);
        }
    }

    /** sharepoint-page-summary run=RunId list=ListId site=SiteUrl page=I of=N limit=L received=R in_window=W beyond=B emitted=M skipped=S [skipped_&lt;reason&gt;=N] [outside_folder=F] errored=E [aborted=A] [folder=Folder] */
    public static final class PageSummary implements LineSource {

        private final String listId;
        private final String siteUrl;
        private String runId;
        private Integer page;
        private Integer pages;
        private Integer limit;
        private Integer received;
        private Integer inWindow;
        private Integer beyond;
        private Integer emitted;
        private Integer skipped;
        /**
         * Keyed by the enum, but format walks SkipReason.values(), so the printed order follows
         * declaration order whatever map the caller passed.
         */
        private final Map<SkipReason, Integer> skippedByReason = new EnumMap<>(SkipReason.class);
        private Integer outsideFolder;
        private Integer errored;
        private Integer aborted;
        private boolean hasFolder;
        private String folder;

        private PageSummary(final String listId, final String siteUrl) {
            this.listId = listId;
            this.siteUrl = siteUrl;
        }

        /** Run id, or absent/null when there is none */
        public PageSummary runId(final Optional<String> runId) {
            this.runId = runId == null ? null : runId.orElse(null);
            return this;
        }

        public PageSummary runId(final String runId) {
            this.runId = runId;
            return this;
        }

        public PageSummary page(final Integer page, final Integer pages) {
            this.page = page;
            this.pages = pages;
            return this;
        }

        public PageSummary limit(final Integer limit) {
            this.limit = limit;
            return this;
        }

        public PageSummary received(final Integer received) {
            this.received = received;
            return this;
        }

        public PageSummary inWindow(final Integer inWindow) {
            this.inWindow = inWindow;
            return this;
        }

        public PageSummary beyond(final Integer beyond) {
            this.beyond = beyond;
            return this;
        }

        public PageSummary emitted(final Integer emitted) {
            this.emitted = emitted;
            return this;
        }

        /**
         * Total skipped count plus per-reason tallies; reasons with a zero or missing count are
         * left out of the line
         */
        public PageSummary skipped(final Integer skipped,
                                   final Map<SkipReason, Integer> byReason) {
            this.skipped = skipped;
            // Clearing first makes a second skipped() call replace the earlier tallies instead of
            // adding to them.
            skippedByReason.clear();
            if (byReason != null) {
                skippedByReason.putAll(byReason);
            }
            return this;
        }

        public PageSummary outsideFolder(final Integer outsideFolder) {
            this.outsideFolder = outsideFolder;
            return this;
        }

        public PageSummary errored(final Integer errored) {
            this.errored = errored;
            return this;
        }

        public PageSummary aborted(final Integer aborted) {
            this.aborted = aborted;
            return this;
        }

        public PageSummary folder(final String folder) {
            this.hasFolder = true;
            this.folder = folder;
            return this;
        }

        @Override
        public String format() {
            final StringBuilder line = new StringBuilder(PAGE_SUMMARY_PREFIX);
            key(line, RUN, runId);
            key(line, KEY_LIST, listId);
            key(line, KEY_SITE, siteUrl);
            // The fixed counts always print, null showing as the placeholder, while the per-reason
            // skips, outside_folder and aborted print only when non-zero.
            key(line, KEY_PAGE, page);
            key(line, "of", pages);
            key(line, KEY_LIMIT, limit);
            key(line, "received", received);
            key(line, "in_window", inWindow);
            key(line, "beyond", beyond);
            key(line, "emitted", emitted);
            key(line, "skipped", skipped);
            for (final SkipReason reason : SkipReason.values()) {
                // e.g. tallies of EXTENSION 2 and FOLDER 0 add skipped_ plus the extension
                // reason's key with =2, and nothing for FOLDER.
                positive(line, "skipped_" + reason.key(), skippedByReason.get(reason));
            }
            positive(line, "outside_folder", outsideFolder);
            key(line, "errored", errored);
            positive(line, "aborted", aborted);
            if (hasFolder) {
                // Appended with its leading space only once folder() has been called, even with
                // null, which prints folder=-.
                line.append(FOLDER_FIELD).append(value(folder));
            }
            return line.toString();
        }

        /** info channel */
        public void log(final Logger logger) {
            write(logger, false, this);
        }
    }

    /** sharepoint-list-start run=RunId list=ListId site=SiteUrl itemCount=N pages=P limit=L [attachments=0] */
    public static final class ListStart implements LineSource {

        private final String listId;
        private final String siteUrl;
        private String runId;
        private Integer itemCount;
        private Integer pages;
        private Integer limit;
        private boolean attachmentCheckFailed;

        private ListStart(final String listId, final String siteUrl) {
            this.listId = listId;
            this.siteUrl = siteUrl;
        }

        public ListStart runId(final Optional<String> runId) {
            this.runId = runId == null ? null : runId.orElse(null);
            return this;
        }

        public ListStart runId(final String runId) {
            this.runId = runId;
            return this;
        }

        public ListStart itemCount(final Integer itemCount) {
            this.itemCount = itemCount;
            return this;
        }

        public ListStart pages(final Integer pages) {
            this.pages = pages;
            return this;
        }

        public ListStart limit(final Integer limit) {
            this.limit = limit;
            return this;
        }

        /** Adds attachments=0 to the line */
        public ListStart attachmentCheckFailed() {
            this.attachmentCheckFailed = true;
            return this;
        }

        @Override
        public String format() {
            final StringBuilder line = new StringBuilder(LIST_START_PREFIX);
            key(line, RUN, runId);
            key(line, KEY_LIST, listId);
            key(line, KEY_SITE, siteUrl);
            // Every count prints even when it was never set, showing as the placeholder.
            key(line, "itemCount", itemCount);
            key(line, "pages", pages);
            key(line, KEY_LIMIT, limit);
            if (attachmentCheckFailed) {
                line.append(" attachments=0");
            }
            return line.toString();
        }

        /** info channel */
        public void log(final Logger logger) {
            write(logger, false, this);
        }
    }

    /** sharepoint-list-skipped run=RunId list=ListId site=SiteUrl reason=type */
    public static final class ListSkipped implements LineSource {

        private final String listId;
        private final String siteUrl;
        private String runId;

        private ListSkipped(final String listId, final String siteUrl) {
            this.listId = listId;
            this.siteUrl = siteUrl;
        }

        public ListSkipped runId(final Optional<String> runId) {
            this.runId = runId == null ? null : runId.orElse(null);
            return this;
        }

        public ListSkipped runId(final String runId) {
            this.runId = runId;
            return this;
        }

        @Override
        public String format() {
            final StringBuilder line = new StringBuilder(LIST_SKIPPED_PREFIX);
            key(line, RUN, runId);
            key(line, KEY_LIST, listId);
            key(line, KEY_SITE, siteUrl);
            // The reason is fixed text, so every list-skipped line ends with reason=type.
            line.append(" reason=type");
            return line.toString();
        }

        /** info channel */
        public void log(final Logger logger) {
            write(logger, false, this);
        }
    }

    /**
     * sharepoint-item-skipped run=RunId list=ListId site=SiteUrl
     * reason=SkipReasonKey item=N url=FileRef
     */
    public static final class ItemSkipped implements LineSource {

        private final SkipReason reason;
        private final String listId;
        private final String siteUrl;
        private String runId;
        private String item;
        private String url;

        private ItemSkipped(final SkipReason reason, final String listId, final String siteUrl) {
            this.reason = reason;
            this.listId = listId;
            this.siteUrl = siteUrl;
        }

        public ItemSkipped runId(final Optional<String> runId) {
            this.runId = runId == null ? null : runId.orElse(null);
            return this;
        }

        public ItemSkipped runId(final String runId) {
            this.runId = runId;
            return this;
        }

        public ItemSkipped item(final String item) {
            this.item = item;
            return this;
        }

        public ItemSkipped url(final String url) {
            this.url = url;
            return this;
        }

        @Override
        public String format() {
            final StringBuilder line = new StringBuilder(ITEM_SKIPPED_PREFIX);
            key(line, RUN, runId);
            key(line, KEY_LIST, listId);
            key(line, KEY_SITE, siteUrl);
            // A null reason prints reason=-. Otherwise the reason's key() text is written, not its
            // enum name as on loss lines.
            key(line, KEY_REASON, reason == null ? null : reason.key());
            // Item and url always print, as the placeholder when unset, unlike the optional fields
            // of a loss line.
            key(line, KEY_ITEM, item);
            key(line, "url", url);
            return line.toString();
        }

        /** info channel */
        public void log(final Logger logger) {
            write(logger, false, this);
        }
    }
}
