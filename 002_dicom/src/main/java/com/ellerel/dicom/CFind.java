package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.Status;
import org.dcm4che3.net.pdu.PresentationContext;
import org.dcm4che3.util.SafeClose;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query for SOP classes instances
 */
public class CFind extends AbstractConnection<CFind> {
    private static final Logger LOG = LoggerFactory.getLogger(CFind.class);

    /** Levels of Information Hierarchy in the Study Root Information Model.*/
    public static final class Levels {
        public static final String STUDY = "STUDY";
        public static final String SERIES = "SERIES";
        public static final String PATIENT = "PATIENT";
        public static final String IMAGE = "IMAGE";

        private Levels() {
        }
    }

    /**
     * The same three transfer syntaxes in different orders, proposed in list order; the name gives
     * the first entry.
     */
    public static final List<String> IVR_LE_FIRST = Collections.unmodifiableList(Arrays.asList("1.2.840.10008.1.2", "1.2.840.10008.1.2.1", "1.2.840.10008.1.2.2"));
    public static final List<String> EVR_LE_FIRST = Collections.unmodifiableList(Arrays.asList("1.2.840.10008.1.2.1", "1.2.840.10008.1.2.2", "1.2.840.10008.1.2"));
    public static final List<String> EVR_BE_FIRST = Collections.unmodifiableList(Arrays.asList("1.2.840.10008.1.2.2", "1.2.840.10008.1.2.1", "1.2.840.10008.1.2"));
    /**
     * Offers only one transfer syntax.
     */
    public static final List<String> IVR_LE_ONLY = Collections.unmodifiableList(Collections.singletonList("1.2.840.10008.1.2"));

    /**
     * 0 means no limit on matches.
     */
    private int cancelAfter;
    /** Information Model definition of a real-world entity */
    private InformationModel model;
    /** Tags query keys */
    private final Attributes keys;
    private OutputStream out;
    private String charset;
    /** Query results */
    private final List<Attributes> queryResult;

    public CFind(ConnectionConfig config) {
        super(config);
        keys = new Attributes();
        queryResult = new ArrayList<>();
    }

    /**
     * Set the tags to include in the query
     */
    public CFind setTags(Attributes tags) {
        // Merges into the existing keys; earlier keys are not cleared.
        this.keys.addAll(tags);
        return this;
    }

    /**
     * Return C-FIND-RQ tags
     */
    public Attributes getTags() {
        return keys;
    }

    /**
     * Information Model definition of a real-world entity
     *
     * @param model information model
     * @param tss   transfer syntaxes
     */
    public CFind setInformationModel(InformationModel model, List<String> tss) {
        this.model = model;
        // The ID is the current count plus one, keeping IDs consecutive from 1 as hasPc expects;
        // the model field keeps only the last model.
        getRq().addPresentationContext(new PresentationContext(getRq().getNumberOfPresentationContexts() + 1, model.getCuid(), tss.toArray(String[]::new)));
        // MWL has no level, so no Query/Retrieve Level (0008,0052) is sent for it.
        if (model.getLevel() == null) {
            return this;
        }
        return setLevel(model.getLevel());
    }

    public CFind setLevel(String value) {
        keys.setString(Tag.QueryRetrieveLevel, VR.CS, value);
        return this;
    }

    /**
     * Maximum number of elements returned to the user
     */
    public CFind setMaxResult(int cancelAfter) {
        this.cancelAfter = cancelAfter;
        return this;
    }

    public CFind setCharset(String charset) {
        if (charset == null) {
            return this;
        }
        // An empty check result is treated as an invalid charset.
        if (SpecificCharacterSet.checkSpecificCharacterSet(charset).isEmpty()) {
            throw new DicomToolServiceException("Invalid charset: value='" + charset + "'");
        }
        // Only stamped onto results lacking SpecificCharacterSet; it is not added to the query
        // keys.
        this.charset = charset;
        LOG.debug("Set default search/result SpecificCharacterSet:{}", charset);
        return this;
    }

    /**
     * Request the C-FIND service
     */
    public List<Attributes> runQuery() {
        // Fresh device executors per run, shut down in the finally block.
        final var executorService = Executors.newSingleThreadExecutor();
        final var scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        getDevice().setExecutor(executorService);
        getDevice().setScheduledExecutor(scheduledExecutorService);
        // Each run collects its own matches, not added to those of an earlier run.
        queryResult.clear();
        try {
            open();
            queryData(keys);
        } finally {
            // Also waits for outstanding responses, which is when the matches from cfind are
            // collected.
            closeAssociation();
            executorService.shutdown();
            scheduledExecutorService.shutdown();
        }
        // A copy, so clearing on close or on the next run does not empty the caller's list.
        return new ArrayList<>(this.queryResult);
    }

    private void queryData(final Attributes keys) {
        DimseRSPHandler rspHandler = new DimseRSPHandler(getAs().nextMessageID()) {
            // Local copy, so the limit is reset only within this handler after the cancel.
            private int cancelAfter = CFind.this.cancelAfter;
            private int numMatches;

            @Override
            public void onDimseRSP(final Association as, final Attributes cmd, final Attributes data) {
                super.onDimseRSP(as, cmd, data);
                int status = cmd.getInt(Tag.Status, -1);
                // Only pending responses with a data set are counted; the final response carries
                // none.
                if (Status.isPending(status) && !data.isEmpty()) {
                    onResult(data);
                    numMatches++;
                    // With a limit of 10, the 10th match sends C-CANCEL once; matches already in
                    // flight are still added, so the list can exceed the limit.
                    if (cancelAfter != 0 && numMatches >= cancelAfter) {
                        try {
                            cancel(as);
                            cancelAfter = 0;
                        } catch (IOException e) {
                            // A failed cancel is only logged, and the query runs to completion.
                            LOG.debug("Bad cancel association", e);
                        }
                    }
                }
            }
        };
        try {
            // cfind returns once the request is sent; the results arrive in the handler.
            getAs().cfind(model.getCuid(), getPriority(), keys, null, rspHandler);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(ex);
        } catch (Exception ex) {
            throw new DicomToolServiceException(ex);
        }
    }

    private void onResult(final Attributes data) {
        // Responses without their own character set are stamped with the configured charset.
        if (!data.contains(Tag.SpecificCharacterSet) && !ModuleUtils.isEmpty(charset)) {
            data.setString(Tag.SpecificCharacterSet, VR.CS, charset);
        }
        queryResult.add(data);
    }

    @Override
    public void closeAssociation() {
        super.closeAssociation();
        SafeClose.close(out);
        out = null;
    }

    /**
     * Request the C-FIND service without set wait execution time
     *
     * @return queryResult list of attributes result
     * @throws DicomToolServiceException if any error occurs
     * @see #query(long)
     */
    public List<Attributes> query() {
        return query(0);
    }

    /**
     * Request the C-FIND service
     *
     * @param millis execution time in milliseconds
     * @return queryResult list of attributes result
     * @throws DicomToolServiceException if any error occurs
     * @see #runQuery
     */
    public List<Attributes> query(long millis) {
        // A negative wait is treated as 0, which means waiting without a limit.
        if (millis < 0) {
            millis = 0;
        }
        final var executor = getTaskExecutor();
        try {
            final var future = executor.submit(this::runQuery);
            List<Attributes> result;
            if (millis > 0) {
                result = future.get(millis, TimeUnit.MILLISECONDS);
            } else {
                result = future.get();
            }
            // runQuery has already closed the association, so this call returns early when it is
            // no longer active.
            closeAssociation();
            // The executor is shut down after every query; getTaskExecutor creates a new one next
            // time.
            ServiceUtils.closeExecutor(executor, millis);
            return result;
        } catch (InterruptedException e) {
            ServiceUtils.closeExecutor(executor, millis);
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(ServiceUtils.getExceptionMessage(e), e);
        } catch (Exception e) {
            ServiceUtils.closeExecutor(executor, millis);
            throw new DicomToolServiceException(ServiceUtils.getExceptionMessage(e), e);
        }
    }

    @Override
    public void close() {
        // The connection is torn down first, then the collected results are dropped.
        super.close();
        queryResult.clear();
    }
}
