/*
 * Calls EchoService.makeEcho against a dcmtk storescp that listens as PACS on a local port. A
 * proper association gives a map with success true. A remote AET that contains a space, or a local
 * AET longer than 16 characters, throws FailedException. A port where nothing listens gives
 * success false instead of throwing.
 */
package com.ellerel.sendtopacs.api.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ellerel.dicom.DcmtkPeer;
import com.ellerel.sendtopacs.api.dicom.types.EchoServiceData;
import com.ellerel.sendtopacs.api.exception.FailedException;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EchoServiceTest {

    @Test
    void echoStorescp(@TempDir Path dir) throws Exception {
        try (DcmtkPeer peer = DcmtkPeer.storescp("PACS", dir)) {
            Map<String, Object> result = EchoService.makeEcho(echo("SENDTOPACS", peer.port()));
            assertEquals(true, result.get("success"), result.toString());

            EchoServiceData badAet = echo("SENDTOPACS", peer.port());
            badAet.setRemoteAet("NOT AN AET");
            assertThrows(FailedException.class, () -> EchoService.makeEcho(badAet));
            assertThrows(FailedException.class, () -> EchoService.makeEcho(echo("AET_LONGER_THAN_16", peer.port())));
        }
        // nobody listens there any more
        EchoServiceData closed = echo("SENDTOPACS", 1);
        assertEquals(false, EchoService.makeEcho(closed).get("success"));
    }

    private static EchoServiceData echo(String localAet, int port) {
        EchoServiceData data = new EchoServiceData();
        data.setLocalAet(localAet);
        data.setRemoteAet("PACS");
        data.setRemoteHost("127.0.0.1");
        data.setRemotePort(port);
        return data;
    }
}
