/*
 * Stores two PDF objects into a dcmqrscp peer, then finds one of them by patient ID on the STUDY
 * root model. A second test opens an association on a CFind, echoes over that same object and
 * checks that the association is still active. Each test starts its own peer on a database under
 * the per-test temporary directory.
 */
package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.types.WorklistData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The station's find on the STUDY root model, against dcmtk's dcmqrscp filled by StoreSCU. */
class StudyRootQueryTest {
    @TempDir
    Path dir;

    @Test
    void findsStoredStudyByPatientId() throws IOException {
        File p7 = StoreScuTest.pdfDicom(dir, "p7", StoreScuTest.PDF_SOP_CLASS, "P7");
        File p8 = StoreScuTest.pdfDicom(dir, "p8", StoreScuTest.PDF_SOP_CLASS, "P8");
        // A concurrent map, so the status callback can put from any thread; the test expects an
        // empty string for each of the two files.
        Map<File, String> status = new ConcurrentHashMap<>();
        try (DcmtkPeer peer = DcmtkPeer.dcmqrscp("QRSCP", dir.resolve("db"))) {
            try (StoreSCU scu = new StoreSCU(StoreScuTest.config("QRSCP", peer.port()))) {
                // The sending client is closed by its try block before the statuses are checked
                // and before the query runs against the same peer.
                scu.query(List.of(p7.getPath(), p8.getPath()), status::put, 30_000);
            }
            assertEquals(Map.of(p7, "", p8, ""), status);
            try (WorklistQuery query = new WorklistQuery(StoreScuTest.config("QRSCP", peer.port()))) {
                query.setInformationModel(InformationModel.STUDY_ROOT, CFind.IVR_LE_FIRST);
                // Only P8 is set as a key, so exactly one of the two stored studies should match.
                query.setPatientId("P8");
                List<WorklistData> result = query.getQueryResult();
                assertEquals(1, result.size());
                assertEquals("AP8", result.get(0).getStudyAccessionNumber());
            }
        }
    }

    /** An echo on an object with an open association leaves that association its own (dcmqrscp takes both at once). */
    @Test
    void echoKeepsOpenAssociation() throws IOException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (DcmtkPeer peer = DcmtkPeer.dcmqrscp("QRSCP", dir.resolve("db"));
             CFind find = new CFind(StoreScuTest.config("QRSCP", peer.port()))) {
            find.setInformationModel(InformationModel.STUDY_ROOT, CFind.IVR_LE_FIRST);
            find.getDevice().setExecutor(executor);
            find.open();
            assertTrue(find.echo(10_000));
            assertTrue(find.isActive());
        } finally {
            // The executor is not a resource of the try, so it is shut down here, after the peer
            // and the CFind are closed.
            executor.shutdownNow();
        }
    }
}
