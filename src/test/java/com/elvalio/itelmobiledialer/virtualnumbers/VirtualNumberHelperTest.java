/*
 * Tests VirtualNumberHelper against a local HTTP server that answers each request with the next
 * queued reply and records every request body. Each test fixes the exact exchange, then checks the
 * parsed numbers, the returned status and the parameters the helper sent.
 */
package com.elvalio.itelmobiledialer.virtualnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.rate.PackageInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

/** The reply parsing of VirtualNumberHelper, fed exact replies (survey §3 A0, A6, A7). */
@RunWith(RobolectricTestRunner.class)
public class VirtualNumberHelperTest {

    private final LinkedList<String> replies = new LinkedList<String>();
    private final List<String> requests = new ArrayList<String>();
    private HttpServer server;
    private String url;
    private VirtualNumberHelper helper;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The "\A" delimiter makes next() return the whole body as one token. Each request
                // takes exactly one reply, in the order queued, so a test must queue one reply for
                // each call the helper makes.
                requests.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                byte[] body = replies.removeFirst().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/didApi.jsp?";
        helper = new VirtualNumberHelper(RuntimeEnvironment.getApplication(), "15550001", "secret");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void anExpiredSessionFetchesANewNonceAndAsksOnceMore() {
        // Four requests in order: nonce n1, the list answered 106, a new nonce n2, then the list
        // again. The last one succeeds with two records, one per line after the status line.
        replies.addAll(Arrays.asList("status=0;nonce=n1", "status=106", "status=0;nonce=n2",
                "status=0\ndid=15550100;did_id=7;did_owner=carrier;forwarded_number=\n"
                        + "did=4420700;did_id=8;did_owner=carrier;forwarded_number=8801711"));

        ArrayList<HashMap<String, String>> dids = helper.getDidList(url);

        assertEquals(2, dids.size());
        assertEquals("15550100", dids.get(0).get("did"));
        assertEquals("7", dids.get(0).get("did_id"));
        assertEquals("carrier", dids.get(0).get("did_owner"));
        // An empty value after "=" parses as an empty string, not as a missing key.
        assertEquals("", dids.get(0).get("forwarded_number"));
        assertEquals("8801711", dids.get(1).get("forwarded_number"));
        // Request 3 is the repeated list request, so it must carry the hash of n2 with the
        // helper's credentials and n2 itself.
        assertTrue(requests.get(3).contains("pass=" + PackageInfo.computeMd5("n2", "15550001", "secret") + "&nonce=n2&"));
    }

    @Test
    public void badOrEmptyRepliesGiveNoNumbers() {
        // a nonce reply that is not "k=v;k=v" leaves the nonce empty; a status-only list is no list
        replies.addAll(Arrays.asList("status=0;nonce=a=b", "status=0"));
        assertEquals(0, helper.getDidList(url).size());
        assertTrue(requests.get(1).contains("&nonce=&"));

        // A second 106 after the retry gives up with an empty list instead of fetching a third
        // nonce, and all four replies are used.
        replies.addAll(Arrays.asList("status=0;nonce=n1", "status=106", "status=0;nonce=n2", "status=106"));
        assertEquals(0, helper.getDidList(url).size());

        // A nonzero status drops the whole list even though a record line follows it.
        replies.addAll(Arrays.asList("status=0;nonce=n3", "status=5\ndid=1;did_id=2;did_owner=3;forwarded_number="));
        assertEquals(0, helper.getDidList(url).size());
    }

    @Test
    public void forwardingTakesTheStatusFromTheWholeReplyWithTheListsNonce() {
        replies.addAll(Arrays.asList("status=0;nonce=n1", "status=0\ndid=1;did_id=2;did_owner=3;forwarded_number=",
                "status=0", "status=106", "status=2", "failed"));
        // Uses two replies and leaves nonce n1 and did_id 2 with the helper for the updates below.
        helper.getDidList(url);

        assertEquals(0, helper.updateForwarding(url, "8801711", "2"));
        assertEquals(106, helper.updateForwarding(url, "8801711", "2"));
        // With an empty number, "status=2" and then "failed" both come back as -1.
        assertEquals(-1, helper.updateForwarding(url, "", "2"));
        assertEquals(-1, helper.updateForwarding(url, "", "2"));
        assertEquals(6, requests.size());
        // Request 2 is the first update: it reuses the list's nonce n1 and the did_id of the
        // listed number.
        assertTrue(requests.get(2).contains("nonce=n1&service_type=2&request_type=3&forwarded_number=8801711&did_id=2"));
    }
}
