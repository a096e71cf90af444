package com.ellerel.sendtopacs.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.dicom.DcmtkPeer;
import com.ellerel.sendtopacs.api.settings.Config;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.UseMainMethod;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;

/**
 * The service started through App.main on a random port, with its config file in the app directory
 * (the working directory here), the license-server stand-in and dcmtk peers on 127.0.0.1. The service
 * closes before the temp directory goes.
 */
@DirtiesContext
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, useMainMethod = UseMainMethod.ALWAYS)
class AppHttpTest {
    /**
     * One mapper is shared by every JSON parse in the class.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static Path dir;
    /**
     * The peers are created in start and closed in stop.
     */
    static Process licenseServer;
    static DcmtkPeer pacs;
    static DcmtkPeer worklist;

    /**
     * The service's random port; the raw socket test connects to it directly.
     */
    @LocalServerPort
    int port;
    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the OS choose the port, which the license server is then told to
        // listen on.
        int licPort = freePort();
        // Uses the basedir system property to find the file that the java launcher of this JVM
        // runs from source, with the port as its argument.
        Path standIn = Path.of(System.getProperty("basedir"), "..", "stubs", "license-server", "LicenseServerStandIn.java");
        // Standard error is merged into standard output, and both go to a log file in the temp
        // directory.
        licenseServer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                standIn.toString(), String.valueOf(licPort)).redirectErrorStream(true)
                .redirectOutput(dir.resolve("license-server.log").toFile()).start();
        pacs = DcmtkPeer.storescp("PACS", Files.createDirectories(dir.resolve("pacs")));
        // The worklist peer answers as WLM and reads its entries from the WLM folder under dir,
        // where writeWorklist puts the entry below.
        worklist = DcmtkPeer.wlmscpfs("WLM", dir);
        // This entry is what worklistWlmscpfs later finds when it searches with a wildcard on
        // patient name DOE and expects patient ID P1.
        DcmtkPeer.writeWorklist(dir.resolve("WLM"), "doe", "(0008,0050) SH [A1]\n(0010,0010) PN [DOE^JOHN]\n"
                + "(0010,0020) LO [P1]\n(0020,000d) UI [1.2.3.1]\n(0032,1060) LO [EXAM]\n(0040,0100) SQ\n(fffe,e000) -\n"
                + "(0008,0060) CS [OT]\n(0040,0001) AE [STATION]\n(0040,0002) DA [20240301]\n(0040,0003) TM [083000]\n"
                + "(0040,0006) PN [JOHNSON]\n(0040,0007) LO [STEP]\n(0040,0009) SH [S1]\n(fffe,e00d) -\n(fffe,e0dd) -\n"
                + "(0040,1001) SH [R1]\n");
        // the station's config file, read by Config and by Spring (api.*)
        String lic = "http://127.0.0.1:" + licPort + "/";
        Files.writeString(Config.getConfigPath(), "licUrl=" + lic + "\nstatisticUrl=" + lic
                + "\nlicDir=" + Files.createDirectories(dir.resolve("lic")) + "\nsettingsDir=" + Files.createDirectories(dir.resolve("settings"))
                + "\ntempDir=" + dir.resolve("temp") + "\napi.username=apiuser\napi.password=apipass\napi.allowIps=10.1.2.0/24\n");
        // start returns only once the license server accepts connections.
        waitListening(licPort);
    }

    @AfterAll
    static void stop() {
        pacs.close();
        worklist.close();
        licenseServer.destroy();
    }

    @Test
    void liveViewsAndTempCleanup() {
        // /active answers with a JSON object whose active field is true.
        assertTrue(get("/active").path("active").asBoolean());
        ResponseEntity<String> index = rest.getForEntity("/", String.class);
        assertEquals(HttpStatus.OK, index.getStatusCode());
        assertTrue(index.getBody().contains("Station service"), index.getBody());
        // The API page sits under /api/, so it needs the configured basic auth credentials.
        ResponseEntity<String> api = rest.withBasicAuth("apiuser", "apipass").getForEntity("/api/api.html", String.class);
        assertTrue(api.getBody().contains("/api/convertsend"), api.getBody());
        assertTrue(rest.withBasicAuth("apiuser", "apipass").getForEntity("/api/", String.class).getBody().contains("api.html"));
        // a plain GET, no content type
        ResponseEntity<String> clean = rest.getForEntity("/deleteTemp", String.class);
        assertEquals(HttpStatus.OK, clean.getStatusCode());
        // The cleanup route answers with an empty JSON object.
        assertEquals("{}", clean.getBody());
    }

    @Test
    void connectThenAbout() {
        // /connect takes the working directory and returns station info that includes supported
        // video transfer syntaxes and the root models.
        JsonNode info = post("/connect", "{\"workingDir\":\"" + dir + "\"}");
        assertTrue(info.path("supportVideoTs").size() > 0, info.toString());
        assertTrue(info.path("rootModels").toString().contains("WORKLIST"), info.toString());
        JsonNode about = get("/about");
        assertEquals(1, about.path("connected").asInt(), about.toString());
        // No licence has been accepted, so the service reports demo mode.
        assertTrue(about.path("demo").asBoolean(), about.toString());
    }

    @Test
    void licenseRefused() {
        // The license server refuses the serial; the reply carries a message rather than failing,
        // and demo mode stays on.
        JsonNode refused = post("/license", "{\"serial\":\"ABCD-EFGH-IJKL\"}");
        assertTrue(refused.path("message").asText().contains("refused"), refused.toString());
        assertTrue(get("/about").path("demo").asBoolean());
        JsonNode bad = post("/license", "");
        // An empty body gives the message "Bad JSON format" in the JSON reply.
        assertEquals("Bad JSON format", bad.path("message").asText(), bad.toString());
    }

    @Test
    void settingsSavedAndReadBack() {
        // The PACS device is posted without an id; the saved data read back gives it a non-empty
        // one.
        post("/settings", "{\"station\":{\"aet\":\"STATION1\"},\"pacsDevices\":[{\"aet\":\"PACS\",\"address\":\"127.0.0.1\",\"port\":"
                + pacs.port() + "}]}");
        JsonNode saved = get("/settings/data");
        assertEquals("STATION1", saved.path("station").path("aet").asText(), saved.toString());
        assertFalse(saved.path("pacsDevices").get(0).path("id").asText().isEmpty(), saved.toString());
    }

    @Test
    void charsets() {
        JsonNode charsets = get("/charset");
        assertTrue(charsets.toString().contains("ISO_IR 100"), charsets.toString());
    }

    @Test
    void scanThenToDicom() throws Exception {
        Path image = Files.createDirectories(dir.resolve("scan")).resolve("photo.jpg");
        // A blank 32x24 RGB JPEG is written, so the scan has one image to find.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", image.toFile());
        // /scan takes a JSON array of folder paths; the first file record is posted back unchanged
        // to /todicom.
        JsonNode file = post("/scan", "[\"" + image.getParent() + "\"]").path("files").get(0);
        assertEquals("IMAGE", file.path("fileType").asText(), file.toString());

        post("/todicom", "{\"patientId\":\"P9\",\"files\":[" + file + "]}");
        JsonNode status = get("/todicom/status");
        // Conversion runs in the background, so the status is polled every 100 ms, up to 300 times
        // (about 30 seconds), until its completed field is no longer empty.
        for (int i = 0; i < 300 && status.path("completed").asText().isEmpty(); i++) {
            Thread.sleep(100);
            status = get("/todicom/status");
        }
        assertEquals(1, status.path("completedFiles").size(), status.toString());
        JsonNode done = status.path("completedFiles").get(0);
        assertTrue(Files.exists(Path.of(done.path("path").asText())), status.toString());
    }

    @Test
    void echoStorescp() {
        JsonNode echo = post("/echo", "{\"remoteAet\":\"PACS\",\"remoteHost\":\"127.0.0.1\",\"remotePort\":" + pacs.port() + "}");
        assertTrue(echo.path("success").asBoolean(), echo.toString());
    }

    @Test
    void worklistWlmscpfs() {
        // The worklist query names the device, the WORKLIST root model and a wildcard patient name
        // DOE, which matches DOE^JOHN.
        JsonNode found = post("/worklist", "{\"deviceData\":{\"aet\":\"WLM\",\"address\":\"127.0.0.1\",\"port\":"
                + worklist.port() + "},\"rootModel\":\"WORKLIST\",\"patientName\":\"DOE\",\"patientNameWildCard\":true}");
        assertEquals(1, found.size(), found.toString());
        assertEquals("P1", found.get(0).path("patientID").asText(), found.toString());
    }

    @Test
    void unknownRoute() {
        // An unknown route gives a JSON error whose message includes the path asked for.
        JsonNode error = get("/no/such/route");
        assertTrue(error.path("message").asText().contains("/no/such/route"), error.toString());
    }

    /** /api/** needs basic auth and an allowed address; 127.0.0.1 is always allowed. */
    @Test
    void apiAuthAndAddress() throws IOException {
        String body = "{\"remoteAet\":\"PACS\",\"remoteHost\":\"127.0.0.1\",\"remotePort\":" + pacs.port() + "}";
        // With no credentials the answer is 403 with an "Access denied" body; a wrong password
        // only has to give some 4xx.
        ResponseEntity<String> anonymous = rest.postForEntity("/api/echo", entity(body), String.class);
        assertEquals(HttpStatus.FORBIDDEN, anonymous.getStatusCode());
        assertTrue(anonymous.getBody().contains("Access denied"), anonymous.getBody());
        ResponseEntity<String> wrong = rest.withBasicAuth("apiuser", "wrong").postForEntity("/api/echo", entity(body), String.class);
        assertTrue(wrong.getStatusCode().is4xxClientError(), wrong.getStatusCode() + " " + wrong.getBody());
        ResponseEntity<String> user = rest.withBasicAuth("apiuser", "apipass").postForEntity("/api/echo", entity(body), String.class);
        assertTrue(parse(user.getBody()).path("success").asBoolean(), user.getBody());

        // the same request from 127.0.0.2, outside api.allowIps
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port, InetAddress.getByName("127.0.0.2"), 0)) {
            OutputStream out = socket.getOutputStream();
            // A hand-written HTTP/1.1 request; Connection: close makes readAllBytes return when
            // the server closes. body.length() counts characters, and here that equals the byte
            // count because the body is ASCII.
            out.write(("POST /api/echo HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nAuthorization: Basic "
                    + java.util.Base64.getEncoder().encodeToString("apiuser:apipass".getBytes(StandardCharsets.UTF_8))
                    + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                    .getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 403"));
        }

        // ipInRange matches CIDR ranges, exact addresses, IPv6 addresses in different notations
        // and host names such as localhost. An empty set matches nothing, and a blank address
        // matches nothing.
        assertTrue(NetUtils.ipInRange(Set.of("10.1.2.0/24"), "10.1.2.7"));
        assertFalse(NetUtils.ipInRange(Set.of("10.1.2.0/24"), "10.1.3.7"));
        assertTrue(NetUtils.ipInRange(Set.of("10.1.2.7"), "10.1.2.7"));
        assertTrue(NetUtils.ipInRange(Set.of("::1"), "0:0:0:0:0:0:0:1"));
        assertTrue(NetUtils.ipInRange(Set.of("localhost"), "127.0.0.1"));
        assertFalse(NetUtils.ipInRange(Set.of(), "127.0.0.1"));
        assertFalse(NetUtils.ipInRange(Set.of("127.0.0.1"), " "));
    }

    /** A web page of another origin, in a browser on an allowed address, neither calls nor reads the service. */
    @Test
    void crossOriginRefused() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The Origin header names another site; the POST gets 403, and no
        // Access-Control-Allow-Origin header is sent back for a browser to act on.
        headers.setOrigin("http://example.org");
        String body = "{\"remoteAet\":\"PACS\",\"remoteHost\":\"127.0.0.1\",\"remotePort\":" + pacs.port() + "}";
        ResponseEntity<String> echo = rest.exchange("/echo", HttpMethod.POST, new HttpEntity<>(body, headers), String.class);
        assertEquals(HttpStatus.FORBIDDEN, echo.getStatusCode(), echo.getHeaders() + " " + echo.getBody());
        assertFalse(echo.getHeaders().containsKey(HttpHeaders.ACCESS_CONTROL_ALLOW_ORIGIN), echo.getHeaders().toString());
    }

    /**
     * Both helpers parse the body as JSON, so each test reads fields with path().
     */
    private JsonNode get(String path) {
        return parse(rest.getForObject(path, String.class));
    }

    private JsonNode post(String path, String json) {
        return parse(rest.postForObject(path, entity(json), String.class));
    }

    private static HttpEntity<String> entity(String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(json, headers);
    }

    private static JsonNode parse(String text) {
        try {
            // A null body is parsed as the JSON literal null, so path() on the result gives
            // missing nodes instead of a NullPointerException.
            return JSON.readTree(text == null ? "null" : text);
        } catch (IOException e) {
            // Text that is not JSON fails the test, and the raw text is the message.
            throw new AssertionError(text, e);
        }
    }

    private static int freePort() throws IOException {
        // The socket closes when the method returns, which frees the port for the license server
        // to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void waitListening(int port) throws Exception {
        // Each try connects with a 200 ms timeout and then waits 100 ms, over at most 300 tries;
        // the first connection that succeeds ends the wait.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("license-server stand-in does not listen on " + port);
    }
}
