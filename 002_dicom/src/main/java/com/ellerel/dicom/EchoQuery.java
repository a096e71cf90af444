/*
 * Checks a remote DICOM peer by C-ECHO through a short-lived CFind connection.
 */
package com.ellerel.dicom;

import com.ellerel.dicom.config.ConnectionConfig;

public final class EchoQuery {
    private EchoQuery() {
    }

    /**
     * Zero or negative millis waits with no time limit.
     */
    public static boolean query(ConnectionConfig config, long millis) {
        try (CFind cFind = new CFind(config)) {
            return cFind.echo(millis);
        }
    }
}
