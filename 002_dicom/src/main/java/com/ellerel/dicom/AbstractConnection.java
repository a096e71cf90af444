package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.dcm4che3.data.UID;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.State;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Establish a network connection by initializing it with a config parameters
 *
 * @param <T> The current class which extends this abstract
 *
 * @see org.dcm4che3.net
 */
abstract class AbstractConnection<T> implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnection.class);

    /**
     * Indexed by the presentation-context result value of an A-ASSOCIATE-AC, so entry order must
     * stay aligned with the result codes 0 to 4.
     */
    public static final List<String> AC_RESULTS = Collections.unmodifiableList(Arrays.asList(
            "0 - acceptance",
            "1 - user-rejection",
            "2 - no-reason (provider rejection)",
            "3 - abstract-syntax-not-supported (provider rejection)",
            "4 - transfer-syntaxes-not-supported (provider rejection)"));

    private final Device device;
    private final ApplicationEntity ae;
    /** Local connection */
    private final Connection conn;
    /** Remote connection*/
    private final Connection remote;
    /** Abstract Associate request */
    private final AAssociateRQ rq;
    private int priority;
    private Association as;
    /** AET target profile name. */
    private final String remoteAET;
    private final ConnectionConfig config;
    /** Association timeout executor */
    private ExecutorService taskExecutor;

    /**
     * Initialize connection configuration
     *
     * @param config config parameter for network connection
     */
    AbstractConnection(final ConnectionConfig config) {
        if (config == null) {
            throw new DicomToolServiceException("Missing connection configuration");
        }
        //Config parameters
        this.config = config;
        //Application Entity (AE). AE Title.
        final var localAET = config.getLocalAET();
        // Device and application entity share the local AE title, and the AE is bound to the same
        // connection registered on the device, which ae.connect uses later.
        device = new Device(localAET);
        ae = new ApplicationEntity(localAET);
        //Local connection or TCP Port. Hostname or IP address. Application parameters
        conn = new Connection();
        //Assign the application to the device.
        device.addConnection(conn);
        device.addApplicationEntity(ae);
        ae.addConnection(conn);
        //Hostname or IP address. Applications may be bound to multiple network interfaces.
        if (!config.getLocalHost().isEmpty()) {
            conn.setHostname(config.getLocalHost());
        }
        remoteAET = config.getRemoteAET();
        // Must come after remoteAET is assigned, because getNewRq reads it as the called AET;
        // built any earlier, the request would carry a null called AET.
        rq = getNewRq();
        //Remote connection
        remote = new Connection();
        remote.setHostname(config.getRemoteHost());
        remote.setPort(config.getRemotePort());
        // Proxy is used only when both a host and a positive port are configured; a host with port
        // 0 connects directly.
        if (!config.getProxyHost().isEmpty() && config.getProxyPort() > 0) {
            remote.setHttpProxy(config.getProxyHost() + ":" + config.getProxyPort());
        }
        //Local connection timeout parameters
        conn.setConnectTimeout(config.getConnectTimeout());
        conn.setRequestTimeout(config.getRequestTimeout());
        conn.setAcceptTimeout(config.getAcceptTimeout());
        conn.setReleaseTimeout(config.getReleaseTimeout());
        conn.setSendTimeout(config.getSendTimeout());
        conn.setStoreTimeout(config.getStoreTimeout());
        conn.setResponseTimeout(config.getResponseTimeout());
        // A zero or negative retrieve timeout keeps the library default, and the total flag is
        // then ignored as well.
        if (config.getRetrieveTimeout() > 0) {
            conn.setRetrieveTimeout(config.getRetrieveTimeout());
            conn.setRetrieveTimeoutTotal(config.isRetrieveTimeoutTotal());
        }
        conn.setIdleTimeout(config.getIdleTimeout());
        // Disables Nagle delay so small DIMSE PDUs are sent at once.
        conn.setTcpNoDelay(true);
        // The remote description copies the local TLS protocol and cipher-suite lists so both ends
        // of connect agree.
        remote.setTlsProtocols(conn.getTlsProtocols());
        remote.setTlsCipherSuites(conn.getTlsCipherSuites());
    }

    /**
     * Initialize default new Abstract Associate request
     */
    private AAssociateRQ getNewRq() {
        // Each call returns a fresh request with no presentation contexts, so echoQuery can add
        // its own without touching the shared rq.
        final var request = new AAssociateRQ();
        //AE to which the source is trying to establish a network connection (target)
        request.setCalledAET(remoteAET);
        // An empty configured name falls back to "dcm4che-5".
        if (config.getImplVersionName().isEmpty()) {
            request.setImplVersionName("dcm4che-5");
        } else {
            request.setImplVersionName(config.getImplVersionName());
        }
        // Without a configured class UID the request keeps its own default.
        if (!config.getImplClassUID().isEmpty()) {
            request.setImplClassUID(config.getImplClassUID());
        }
        return request;
    }

    public Device getDevice() {
        return device;
    }

    public ApplicationEntity getAe() {
        return ae;
    }

    public Connection getConn() {
        return conn;
    }

    public Connection getRemote() {
        return remote;
    }

    public AAssociateRQ getRq() {
        return rq;
    }

    public int getPriority() {
        return priority;
    }

    public Association getAs() {
        return as;
    }

    public void setAs(Association as) {
        this.as = as;
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    public T setPriority(int priority) {
        this.priority = priority;
        // Unchecked cast; chaining works only because subclasses pass themselves as T, as CFind
        // does.
        return (T) this;
    }

    /**
     * Is presentation context exist for SOPClassUID
     *
     * @param abstractSyntax SOPClassUID
     */
    public boolean hasPc(final String abstractSyntax) {
        // Looks contexts up by ID from 1 to n, which relies on IDs being assigned consecutively
        // from 1; the null check skips gaps.
        for (int i = 1, n = rq.getNumberOfPresentationContexts(); i <= n; i++) {
            final var pc = rq.getPresentationContext(i);
            if (pc != null && pc.getAbstractSyntax().equals(abstractSyntax)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is presentation context exist for any model
     *
     * @param models array of SOPClassUID
     */
    public boolean hasPcAnyModel(final InformationModel[] models) {
        // An empty array yields false.
        for (var item : models) {
            if (hasPc(item.getCuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Echoes are mainly used to check if a connection can be successfully established or not.
     *
     * @return true or false Verification Service Class
     */
    private boolean echoQuery() {
        final var request = getNewRq();
        // Verification SOP Class proposed with Implicit VR Little Endian as presentation context 1
        // of this private request.
        request.addPresentationContext(new PresentationContext(1, UID.Verification, UID.ImplicitVRLittleEndian));
        // The device needs its own executors for association I/O; they are created per echo and
        // shut down in the finally block.
        final var executorService = Executors.newSingleThreadExecutor();
        final var scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        device.setExecutor(executorService);
        device.setScheduledExecutor(scheduledExecutorService);
        boolean result;
        // A local association, so one this object opened before stays in as and is still released.
        Association association = null;
        try {
            association = open(request);
            final var rsp = association.cecho();
            result = rsp.next();
            LOG.debug("Echo success {}", config);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(e);
        } catch (DicomToolServiceException ex) {
            throw ex;
        } catch (Exception e) {
            throw new DicomToolServiceException(e);
        } finally {
            // Runs even when open failed; closeAssociation returns at once for a null or inactive
            // association.
            closeAssociation(association);
            executorService.shutdown();
            scheduledExecutorService.shutdown();
            LOG.debug("Final close {}", config);
        }
        return result;
    }

    /**
     * Stores the association in as, which the no-argument waitForRSP and closeAssociation act on.
     */
    public void open() {
        as = open(rq);
    }

    /**
     * Request to establish an association
     *
     * @param rq request
     * @return Association
     */
    public Association open(final AAssociateRQ rq) {
        Association association;
        try {
            association = ae.connect(conn, remote, rq);
            // Adds 100 ms to every open, including each echo.
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Interrupted to establish association on {}", config, e);
            throw new DicomToolServiceException("Interrupted to establish association");
        } catch (AAbort e) {
            final var message = e.getMessage();
            LOG.error("Disconnected:{}", config, e);
            throw new DicomToolServiceException("Disconnected:" + message);
        } catch (AAssociateRJ e) {
            final var message = e.getMessage();
            LOG.error("Failed to establish association on {}", config, e);
            throw new DicomToolServiceException("Failed to establish association:" + message);
        } catch (Exception e) {
            LOG.error("Failed to establish association on {}", config, e);
            throw new DicomToolServiceException("Failed to establish association");
        }
        // connect can return without an exception yet leave no usable association; the rejected
        // contexts are then described instead.
        if (!isActive(association)) {
            final var message = getResponseResult(association);
            LOG.error(message);
            throw new DicomToolServiceException(message);
        }
        return association;
    }

    /**
     * Response result
     * <p>
     * Ex.: Disconnected:A-ABORT[4 - transfer-syntaxes-not-supported (provider rejection)]
     *
     * @param association association
     * @return A-ABORT description
     */
    private String getResponseResult(final Association association) {
        // With no association there are no results to list, so only the bare prefix is returned.
        if (association == null) {
            return "Disconnected:A-ABORT";
        }
        // Only non-accepted contexts are listed; results 0 and 3 give "Disconnected:A-ABORT[3 -
        // abstract-syntax-not-supported (provider rejection)]".
        List<String> results = association.getAAssociateAC().getPresentationContexts().stream()
                .filter(rsp -> rsp.getResult() > 0)
                .map(item -> getResultDescription(item.getResult()))
                .toList();
        return "Disconnected:A-ABORT[" + String.join(", ", results) + "]";
    }

    private String getResultDescription(final int value) {
        var result = AC_RESULTS.get(value);
        if (result == null) {
            result = "Unknown result :" + value;
        }
        return result;
    }

    /**
     * A-ASSOCIATED-RJ , Associate response primitive, Result
     *
     * @param association   Association
     * @param ts            Transfer syntax uid
     * @param sopClassUid   SOPClassUID
     * @return              A-ASSOCIATED-RJ result description
     */
    public String getResponseResult(
            final Association association,
            final String ts,
            final String sopClassUid) {
        // Finds the first requested context proposing both the transfer syntax and the SOP class;
        // with no match the result is an empty string.
        final var result = new StringBuilder();
        for (PresentationContext item : association.getAAssociateRQ().getPresentationContexts()) {
            if (Arrays.asList(item.getTransferSyntaxes()).contains(ts)
                    && item.getAbstractSyntax().equals(sopClassUid)) {
                // The request's context ID is used to find the accepted context with the same ID,
                // so the A-ASSOCIATE-AC must be present.
                final int resultCode = association.getAAssociateAC().getPresentationContext(item.getPCID()).getResult();
                // Result 3 is prefixed with the SOP class and result 4 with the transfer syntax,
                // e.g. "[ts] 4 - transfer-syntaxes-not-supported (provider rejection)".
                if (resultCode == 3) {
                    result.append("[").append(sopClassUid).append("] ");
                }
                if (resultCode == 4) {
                    result.append("[").append(ts).append("] ");
                }
                result.append(getResultDescription(resultCode));
                break;
            }
        }
        return result.toString();
    }

    /**
     * Wait for a response to the last operation request sent on this association.
     *
     * @see Association#waitForOutstandingRSP()
     */
    public void waitForRSP() {
        waitForRSP(as);
    }

    /**
     * Wait for a response to the last operation request sent on this association.
     *
     * @see Association#waitForOutstandingRSP()
     */
    public void waitForRSP(final Association association) {
        // Does nothing on an inactive association; failures are only traced, never thrown, so
        // closing can continue.
        if (isActive(association)) {
            try {
                association.waitForOutstandingRSP();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOG.trace("Interrupted on wait connection RSP", e);
            } catch (Exception e) {
                LOG.trace("Failed on wait connection RSP", e);
            }
        }
    }

    /**
     * Close the given Association, and wait for Association to be closed by peer.
     * It kills the association if necessary.
     */
    public void closeAssociation() {
        closeAssociation(as);
    }

    /**
     * Close the given Association, and wait for Association to be closed by peer.
     * It kills the association if necessary.
     */
    public void closeAssociation(final Association association) {
        if (!isActive(association)) {
            return;
        }
        try {
            // Outstanding responses are awaited before release or abort so pending replies are not
            // cut off.
            waitForRSP(association);
            // Checked again because the peer may have closed the socket while responses were
            // awaited.
            if (!isActive(association)) {
                return;
            }
            // Aborts in any state other than Sta1, Sta2, Sta4 and Sta6; an established association
            // (Sta6) goes on to a normal release.
            if (Stream.of(State.Sta1, State.Sta2, State.Sta4, State.Sta6)
                    .noneMatch(item -> item == association.getState())) {
                LOG.info("Send abort {}", remoteAET);
                association.abort();
                waitForRSP(association);
            }
            // Release is sent only in the states accepted by activeState.
            if (activeState(association)) {
                LOG.debug("Released connection to {}->{}", config.getLocalAET(), config.getRemoteAET());
                association.release();
            }
        } catch (Exception e) {
            // Swallowed so the wait for the peer's socket close below still runs.
            LOG.trace("Failed on released connection", e);
        }
        if (!isActive(association)) {
            return;
        }
        try {
            // Blocks until the peer closes the socket.
            association.waitForSocketClose();
            LOG.debug("Released connection to {}->{}", getConfig().getLocalAET(), getConfig().getRemoteAET());
        } catch (InterruptedException e) {
            LOG.trace("Interrupted on released connection", e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.trace("Failed on released connection", e);
        }
    }

    /**
     * Is active connection state
     * In these states<br>
     * Sta2 - Transport connection open (Awaiting A-ASSOCIATE-RQ PDU)<br>
     * Sta3 - Awaiting Local A-ASSOCIATE Response Primitive<br>
     * Sta4 - Awaiting Transport Connection Opening to Complete<br>
     * Sta6 - Association Established and Ready for Data Transfer
     */
    public boolean activeState(final Association association) {
        // Needs both an open socket and one of the listed states.
        List<State> states = Arrays.asList(State.Sta2, State.Sta3, State.Sta4, State.Sta6);
        return isActiveConnection(association)
                && states.stream().anyMatch(item -> item == association.getState());
    }

    public boolean isActive() {
        return isActive(getAs());
    }

    /**
     * Is active connection between the application entities.
     */
    public boolean isActive(final Association association) {
        // Any state other than Sta1 counts as active while the socket is open.
        return isActiveConnection(association) && association.getState() != State.Sta1;
    }

    /**
     * Is exist and opened socket connection
     */
    public boolean isActiveConnection(final Association association) {
        // Null-safe, so callers may pass an association that was never opened.
        return association != null && !association.getSocket().isClosed();
    }

    /**
     * Verify the connection with C-ECHO
     *
     * @param millis execution time in milliseconds
     */
    public boolean echo(long millis) {
        // A negative wait is treated as 0, which means waiting without a limit.
        if (millis < 0) {
            millis = 0;
        }
        // Recreates the executor, which a previous echo or query shut down.
        getTaskExecutor();
        try {
            final var future = taskExecutor.submit(this::echoQuery);
            boolean result;
            if (millis > 0) {
                result = future.get(millis, TimeUnit.MILLISECONDS);
            } else {
                result = future.get();
            }
            ServiceUtils.closeExecutor(taskExecutor, millis);
            return result;
        } catch (InterruptedException e) {
            ServiceUtils.closeExecutor(taskExecutor, millis);
            Thread.currentThread().interrupt();
            throw new DicomToolServiceException(ServiceUtils.getExceptionMessage(e), e);
        } catch (Exception e) {
            ServiceUtils.closeExecutor(taskExecutor, millis);
            throw new DicomToolServiceException(ServiceUtils.getExceptionMessage(e), e);
        }
    }

    /**
     * Lazily recreated after shutdown, so one object can run echo or query repeatedly.
     */
    public ExecutorService getTaskExecutor() {
        if (taskExecutor == null || taskExecutor.isShutdown()) {
            taskExecutor = Executors.newSingleThreadExecutor();
        }
        return taskExecutor;
    }

    @Override
    public void close() {
        // The association is closed before the executor and the bindings are torn down; the
        // executor gets 5000 ms.
        closeAssociation(as);
        ServiceUtils.closeExecutor(taskExecutor, 5000L);
        conn.unbind();
        remote.unbind();
        device.unbindConnections();
    }
}
