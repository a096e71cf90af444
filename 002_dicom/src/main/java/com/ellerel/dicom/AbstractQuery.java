package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;
import com.ellerel.dicom.factory.PersonData;
import com.ellerel.dicom.module.SOPCommonModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Query Service for C-FIND
 *
 * @param <T> Return data class type
 * @param <R> This object type
 */
public abstract class AbstractQuery<T, R extends AbstractQuery<T, R>> implements Callable<List<T>>, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractQuery.class);

    /**
     * Each query owns one CFind, and closing the query closes it.
     */
    private final CFind cfind;
    /**
     * 0 means no limit, since the cancel check is skipped for 0.
     */
    private int maxResult;
    /** Wait for result from service in milliseconds */
    private int waitForResult;
    private String charset;
    /** Search query */
    private final Attributes tags;

    protected AbstractQuery(final ConnectionConfig config) {
        cfind = new CFind(config);
        tags = new Attributes();
    }

    public CFind getCfind() {
        return cfind;
    }

    public boolean isActive() {
        return cfind.isActive();
    }

    public Attributes getTags() {
        return tags;
    }

    public int getMaxResult() {
        return maxResult;
    }

    /**
     * Maximum number of elements returned to the user
     */
    public R setMaxResult(final int maxResult) {
        this.maxResult = maxResult;
        return (R) this;
    }

    public int getWaitForResult() {
        return waitForResult;
    }

    /**
     * Wait for requested result from service in milliseconds
     *
     * @param waitForResult in milliseconds
     */
    public R setWaitForResult(final int waitForResult) {
        this.waitForResult = waitForResult;
        return (R) this;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Other character set of the target system.<br>
     * To view the list of character set options value = {@link SOPCommonModule#CHARSET_OPTIONS}
     *
     * @param charset character set of the target
     */
    public R setCharset(final String charset) {
        // An empty value keeps the previous charset; a valid one is also written into the query
        // tags.
        if (ModuleUtils.isEmpty(charset)) {
            return (R) this;
        }
        if (!SOPCommonModule.CHARSET_OPTIONS.contains(charset)) {
            throw new DicomToolServiceException("Invalid charset: value='" + charset + "'");
        }
        this.charset = charset;
        tags.setString(Tag.SpecificCharacterSet, VR.CS, charset);
        LOG.debug("Set SpecificCharacterSet:{}", charset);
        return (R) this;
    }

    /**
     * Parsed query result
     *
     * @param data data from {@link #getQueryResultAttributes()}
     */
    public abstract T parse(Attributes data);

    /**
     * Execute query
     *
     * @return list of parsed result
     * @see #getQueryResult()
     */
    @Override
    public List<T> call() {
        return getQueryResult();
    }

    /**
     * Information Model definition of a real-world entity, for C-FIND SERVICE CLASS
     *
     * @param model information model
     * @param tss   transfer syntaxes
     */
    public R setInformationModel(final InformationModel model, final List<String> tss) {
        // Each call proposes another presentation context and overwrites the query level.
        cfind.setInformationModel(model, tss);
        return (R) this;
    }

    public List<T> getQueryResult() {
        final var items = getQueryResultAttributes();
        List<T> result = new ArrayList<>();
        for (var item : items) {
            result.add(parse(item));
        }
        return result;
    }

    public List<Attributes> getQueryResultAttributes() {
        // A null charset leaves the CFind charset unchanged; priority 2 is sent on every query,
        // overriding any earlier setPriority.
        cfind.setCharset(getCharset())
                .setPriority(2);
        // Tags are merged into the CFind keys, so repeated calls accumulate keys.
        cfind.setTags(getTags())
                .setMaxResult(getMaxResult());
        return cfind.query(getWaitForResult());
    }

    @Override
    public void close() {
        cfind.close();
        tags.clear();
    }

    /**
     * Set the tags to include in the query with value substituted for search keys
     *
     * @param tags Attributes to query
     * @param keys tags keys to set
     */
    public void setAttributes(final Attributes tags, final List<Integer> keys) {
        for (int tag : keys) {
            var vr = ElementDictionary.vrOf(tag, tags.getPrivateCreator(tag));
            if (vr == VR.SQ) {
                // A sequence gets one empty item and any other tag a zero-length value, so the key
                // is returned without restricting matches.
                tags.newSequence(tag, 1)
                        .add(new Attributes(0));
            } else {
                tags.setNull(tag, vr);
            }
        }
    }

    /**
     * Return tags with value substituted for search keys
     *
     * @param keys keys tags
     */
    public void setAttributes(final List<Integer> keys) {
        for (final int tag : keys) {
            // A null value makes each key a return-only key in this query's own tags.
            setSearchAttribute(tag, null);
        }
    }

    /** Query with search attributes .*/
    public void setSearchAttributes(final Attributes src) {
        // The charset is written into the caller's src before merging.
        if (!src.contains(Tag.SpecificCharacterSet) && !ModuleUtils.isEmpty(charset)) {
            src.setSpecificCharacterSet(charset);
        }
        tags.addAll(src);
    }

    /**
     * Query with search attributes
     * @param dest attributes destination
     */
    public void setSearchAttribute(final Attributes dest, final int tagKey, final String value) {
        // The value is escaped first; if it is empty after escaping, the tag becomes a zero-length
        // return key. Sequences ignore the value.
        final var val = ServiceUtils.escapeString(value);
        if (!dest.contains(Tag.SpecificCharacterSet) && !ModuleUtils.isEmpty(charset)) {
            dest.setSpecificCharacterSet(charset);
        }
        VR vr = ElementDictionary.vrOf(tagKey, dest.getPrivateCreator(tagKey));
        if (vr == VR.SQ) {
            dest.newSequence(tagKey, 1)
                    .add(new Attributes(0));
        } else if (!ModuleUtils.isEmpty(val)) {
            dest.setString(tagKey, vr, val);
        } else {
            dest.setNull(tagKey, vr);
        }
    }

    /** Set search attribute. */
    public void setSearchAttribute(final int tagKey, final String value) {
        setSearchAttribute(tags, tagKey, value);
    }

    /**
     * Return string value of the tag or empty string.
     *
     * @param data   attributes
     * @param tagKey DICOM tag key
     */
    public static String getTagValue(final Attributes data, final int tagKey) {
        // A missing tag gives "".
        return data.getString(tagKey, "");
    }

    public static PersonData getPerson(final Attributes itemResult, final int tagKey) {
        PersonData person = new PersonData();
        // Empty attributes give a PersonData with no name set.
        if (!ModuleUtils.isEmpty(itemResult)) {
            person.setName(getTagValue(itemResult, tagKey));
        }
        return person;
    }

    public R setPatientName(final PersonData patientName) {
        if (patientName != null) {
            String val = PersonData.reduceDelimiter(patientName.collectNames());
            return setPatientName(val);
        }
        return (R) this;
    }

    public R setPatientName(final String fullName) {
        setSearchAttribute(Tag.PatientName, fullName);
        LOG.debug("Set search key by PatientName:{}", fullName);
        return (R) this;
    }

    public R setPatientId(String patientId) {
        setSearchAttribute(Tag.PatientID, patientId);
        LOG.debug("Set search key by PatientID:{}", patientId);
        return (R) this;
    }

    public R setPatientBirthDate(String birthDate) {
        // The escaped date is what gets stored and logged.
        birthDate = ServiceUtils.escapeDate(birthDate);
        setSearchAttribute(Tag.PatientBirthDate, birthDate);
        LOG.debug("Set search key by PatientBirthDate:{}", birthDate);
        return (R) this;
    }
}
