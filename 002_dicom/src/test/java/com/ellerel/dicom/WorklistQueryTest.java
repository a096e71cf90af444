/*
 * Starts one wlmscpfs peer for the whole class, fills its WLM worklist directory with two entries,
 * and runs C-FIND queries through WorklistQuery with different matching keys. The entries differ
 * in name, patient ID, scheduled date and study UID, so each key picks out one of them. A last
 * test checks that an unknown called AE title is refused.
 */
package com.ellerel.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.types.WorklistData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** C-FIND on the Modality Worklist model against dcmtk's wlmscpfs. */
class WorklistQueryTest {
    @TempDir
    static Path dir;
    static DcmtkPeer peer;

    @BeforeAll
    static void start() throws IOException {
        peer = DcmtkPeer.wlmscpfs("WLM", dir);
        // The entries are written after the peer starts, into the WLM subdirectory that matches
        // the AE title the queries call.
        DcmtkPeer.writeWorklist(dir.resolve("WLM"), "doe", entry("DOE^JOHN", "P1", "20240301", "1.2.3.1"));
        DcmtkPeer.writeWorklist(dir.resolve("WLM"), "smith", entry("SMITH^ANNA", "P2", "20240302", "1.2.3.2"));
    }

    @AfterAll
    static void stop() {
        peer.close();
    }

    /** The station's worklist job, by patient name wildcard. */
    @Test
    void matchesPatientNameWildcard() {
        List<WorklistData> result = query(q -> q.setPatientName("DOE*"));
        assertEquals(1, result.size());
        assertEquals("P1", result.get(0).getPatientID());
        assertEquals("1.2.3.1", result.get(0).getStudyUID());
        // The entry stores 20240301 and 083000; the result gives them back in display form,
        // 2024-03-01 and 08:30:00.
        assertEquals("2024-03-01", result.get(0).getScheduledProcedureStepSequence().get(0).getScheduledProcedureStepStartDate());
        assertEquals("08:30:00", result.get(0).getScheduledProcedureStepSequence().get(0).getScheduledProcedureStepStartTime());
    }

    /** A display-form date becomes the DICOM matching key. */
    @Test
    void matchesScheduledDate() {
        List<WorklistData> result = query(q -> q.setScheduledProcedureStepStartDate("2024-03-02"));
        assertEquals(1, result.size());
        assertEquals("P2", result.get(0).getPatientID());
    }

    /** The same query run twice gives its matches once each time, not the earlier run's again. */
    @Test
    void repeatedQueryGivesSameMatches() {
        try (WorklistQuery query = new WorklistQuery(StoreScuTest.config("WLM", peer.port()))) {
            query.setPatientName("DOE*");
            assertEquals(1, query.getQueryResult().size());
            // The query is called twice on one object; a second count of 2 would mean the first
            // run's matches were kept.
            assertEquals(1, query.getQueryResult().size());
        }
    }

    /** wlmscpfs knows only its worklist AE titles (storescp accepts any called AE title). */
    @Test
    void wrongCalledAetIsRefused() {
        DicomToolServiceException e = assertThrows(DicomToolServiceException.class,
                () -> EchoQuery.query(StoreScuTest.config("OTHER", peer.port()), 10_000));
        assertTrue(e.getMessage().contains("called-AE-title-not-recognized"), e.getMessage());
    }

    /**
     * Opens a fresh query per call, lets the caller set keys before getQueryResult runs, and
     * closes the query once the result is returned.
     */
    private static List<WorklistData> query(Consumer<WorklistQuery> keys) {
        try (WorklistQuery query = new WorklistQuery(StoreScuTest.config("WLM", peer.port()))) {
            keys.accept(query);
            return query.getQueryResult();
        }
    }

    /**
     * Builds a worklist entry in dcmdump text form: accession A plus id, requested procedure ID R
     * plus id and step ID S plus id. One Scheduled Procedure Step item, between the item and
     * sequence delimiters, holds the date and a fixed 083000 start time.
     */
    private static String entry(String name, String id, String date, String studyUid) {
        return "(0008,0050) SH [A" + id + "]\n(0010,0010) PN [" + name + "]\n(0010,0020) LO [" + id + "]\n"
                + "(0020,000d) UI [" + studyUid + "]\n(0032,1060) LO [EXAM]\n(0040,0100) SQ\n(fffe,e000) -\n"
                + "(0008,0060) CS [OT]\n(0040,0001) AE [STATION]\n(0040,0002) DA [" + date + "]\n"
                + "(0040,0003) TM [083000]\n(0040,0006) PN [JOHNSON]\n(0040,0007) LO [STEP]\n(0040,0009) SH [S" + id + "]\n"
                + "(fffe,e00d) -\n(fffe,e0dd) -\n(0040,1001) SH [R" + id + "]\n";
    }
}
