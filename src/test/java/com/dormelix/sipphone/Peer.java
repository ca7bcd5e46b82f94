/*
 * Plays the far end of a SIP conversation over UDP so the tests can run without a real server. One
 * daemon thread, serve, receives each datagram and records it. It remembers the sender as the
 * phone's address. It ACKs final INVITE responses and hands requests to answer. answer, callIn,
 * cancelIn and hangUp build messages through send or reply, and transmit adds the trailing headers
 * and body and sends them to the remembered address. The test thread reads received and sent while
 * serve appends to them, and polls them through await.
 */
package com.dormelix.sipphone;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The other side for the tests, raw SIP over UDP on 127.0.0.1: a registrar of realm "pbx" that
 * challenges with digest, and the other phone (sip:300), which rings, answers or is busy, hangs up,
 * calls in and cancels. Every message it gets, and the head of every one it sends, is kept in order.
 */
final class Peer {
    /**
     * Used as the body of every 200 answering an INVITE and of the INVITE sent by callIn.
     */
    static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\n"
            + "t=0 0\r\nm=audio 5004 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    final DatagramSocket socket;
    final int port;
    /**
     * Copy-on-write lists, because the serve thread appends while the test thread iterates.
     * Iteration works on a snapshot and never throws ConcurrentModificationException.
     */
    final List<String> received = new CopyOnWriteArrayList<String>();
    final List<String> sent = new CopyOnWriteArrayList<String>();
    /**
     * Digest checks use this password; PhoneTestBase.init sets it before each init_pjsua.
     */
    volatile String password = "secret";
    /** The final answer to an INVITE after 180: 200, 486, or 0 to keep ringing. */
    volatile int inviteAnswer = 200;
    /**
     * The address of whoever sent the latest datagram. Every transmit goes there, so the peer can
     * only speak after the phone has sent something.
     */
    private volatile SocketAddress phone;

    Peer() throws IOException {
        // Port 0 lets the system pick a free loopback port. The port field holds the real one,
        // which the tests pass to init_pjsua.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        port = socket.getLocalPort();
        Thread thread = new Thread(this::serve, "peer");
        // A daemon thread does not keep the JVM alive. close() ends the loop, because receive
        // throws once the socket is closed.
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        // One buffer serves every packet. Each message is copied into a String before the next
        // receive overwrites the buffer.
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                received.add(message);
                phone = packet.getSocketAddress();
                if (message.startsWith("SIP/2.0 ")) {
                    // The status is the three characters after "SIP/2.0 ", so "SIP/2.0 486 Busy"
                    // gives 486.
                    int code = Integer.parseInt(message.substring(8, 11));
                    // An ACK for a 2xx opens a new transaction, so it gets its own branch. An ACK
                    // for a failure response belongs to the INVITE's transaction. The only INVITE
                    // the peer sends is callIn's, so that ACK reuses its branch "in1" and CSeq 1.
                    if (code >= 200 && header(message, "CSeq").endsWith("INVITE")) {
                        send("ACK", header(message, "From"), header(message, "To"),
                                header(message, "Call-ID"), "1 ACK", code < 300 ? "ack" : "in1", "");
                    }
                } else {
                    answer(message);
                }
            } catch (Exception e) {
                // not SIP, such as a STUN request: the peer stays silent
            }
        }
    }

    private void answer(String request) throws Exception {
        // The method is the text before the first space. Text with no space makes substring throw,
        // and serve's catch swallows the exception.
        String method = request.substring(0, request.indexOf(' '));
        if (method.equals("REGISTER")) {
            String authorization = header(request, "Authorization");
            // The first REGISTER has no credentials and gets a 401 with a fixed nonce. The retry
            // carries an Authorization header.
            if (authorization == null) {
                // The challenge comes after a network's delay: unregisterAccount destroys the stack
                // right after the un-REGISTER.
                Thread.sleep(100);
                reply(request, 401, "WWW-Authenticate: Digest realm=\"pbx\", nonce=\"n0nce\", algorithm=MD5\r\n", "");
                return;
            }
            // Digest without qop: response = MD5(HA1:nonce:HA2), where HA1 =
            // MD5(user:realm:password) and HA2 = MD5(method:uri). A mismatch gets 403.
            String ha1 = md5(param(authorization, "username") + ":pbx:" + password);
            String ha2 = md5("REGISTER:" + param(authorization, "uri"));
            boolean right = md5(ha1 + ":n0nce:" + ha2).equals(param(authorization, "response"));
            // The 200 echoes the request's Expires. An un-REGISTER with "Expires: 0" is therefore
            // answered with "Expires: 0", which unregisterSendsExpiresZero looks for in sent.
            reply(request, right ? 200 : 403, right ? "Expires: " + header(request, "Expires") + "\r\n" : "", "");
        } else if (method.equals("INVITE") && !header(request, "To").contains("tag=")) {
            reply(request, inviteAnswer == 486 ? 486 : 180, "", "");
            if (inviteAnswer == 200) {
                reply(request, 200, "", SDP);
            }
        } else if (method.equals("INVITE")) {
            // A re-INVITE is answered after a network's delay: holdCall reads the media state
            // right after sending it.
            Thread.sleep(300);
            reply(request, 200, "", SDP);
        } else if (!method.equals("ACK")) {
            // BYE, CANCEL, INFO and other requests get a bare 200. ACK is never answered.
            reply(request, 200, "", "");
        }
    }

    /** Calls the phone from sip:300 (branch in1, Call-ID in1). */
    void callIn() throws IOException {
        // The branch and Call-ID "in1" tie this INVITE to cancelIn's CANCEL and to the ACK that
        // serve sends.
        send("INVITE", "<sip:300@127.0.0.1>;tag=p1", "<sip:100@pbx>", "in1", "1 INVITE", "in1", SDP);
    }

    void cancelIn() throws IOException {
        // A CANCEL must match the INVITE's branch and CSeq number, here "in1" and 1.
        send("CANCEL", "<sip:300@127.0.0.1>;tag=p1", "<sip:100@pbx>", "in1", "1 CANCEL", "in1", "");
    }

    /** Hangs up the call that the phone's INVITE set up. */
    void hangUp(String invite) throws IOException {
        // From and To are swapped because the peer now sends the request. The ";tag=peer" added
        // here is the tag reply gave the To of its answers, so the BYE matches the dialog. Its
        // CSeq of 2 follows the INVITE's 1.
        send("BYE", header(invite, "To") + ";tag=peer", header(invite, "From"), header(invite, "Call-ID"),
                "2 BYE", "bye", "");
    }

    private void send(String method, String from, String to, String callId, String cseq, String branch,
            String body) throws IOException {
        // The Request-URI always names sip:100 at the phone's address. The Via carries the peer's
        // own port, so responses come back to this socket.
        transmit(method + " sip:100@" + address() + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + port
                + ";branch=z9hG4bK" + branch + "\r\nMax-Forwards: 70\r\nFrom: " + from + "\r\nTo: " + to
                + "\r\nCall-ID: " + callId + "\r\nCSeq: " + cseq + "\r\n", body);
    }

    private void reply(String request, int code, String extra, String body) throws IOException {
        String to = header(request, "To");
        StringBuilder response = new StringBuilder("SIP/2.0 " + code + " Peer\r\n");
        response.append("Via: ").append(header(request, "Via")).append("\r\nFrom: ")
                .append(header(request, "From")).append("\r\nTo: ")
                .append(code > 100 && !to.contains("tag=") ? to + ";tag=peer" : to)
                .append("\r\nCall-ID: ").append(header(request, "Call-ID"))
                .append("\r\nCSeq: ").append(header(request, "CSeq")).append("\r\n").append(extra);
        transmit(response.toString(), body);
    }

    private void transmit(String head, String body) throws IOException {
        // Only the head is recorded, which includes any extra headers such as Expires. Contact,
        // Content-Type, Content-Length and the body are not.
        sent.add(head);
        byte[] data = (head + "Contact: <sip:300@127.0.0.1:" + port + ">\r\n"
                + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, phone));
    }

    private String address() {
        String text = phone.toString();
        return text.substring(text.indexOf('/') + 1);
    }

    /** The first message received that contains every fragment, waiting up to ten seconds. */
    String await(String... fragments) throws InterruptedException {
        // 200 rounds of 50 ms make ten seconds. Each round scans from the first message, so an
        // earlier message that also matches wins over a later one.
        for (int i = 0; i < 200; i++) {
            for (String message : received) {
                if (containsAll(message, fragments)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the peer never got " + String.join(" + ", fragments));
    }

    static boolean containsAll(String text, String... fragments) {
        for (String fragment : fragments) {
            if (!text.contains(fragment)) {
                return false;
            }
        }
        return true;
    }

    static String header(String message, String name) {
        // The match is case-insensitive and line-anchored, and the first header of that name wins.
        // "CSeq: 2 INVITE\r" gives "2 INVITE". A missing header gives null, which answer uses to
        // spot the unauthenticated REGISTER.
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\r?$").matcher(message);
        return m.find() ? m.group(1) : null;
    }

    private static String param(String header, String name) {
        // Only quoted parameters match, such as username="100". An unquoted one like algorithm=MD5
        // gives null.
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // The signum 1 keeps the number positive. %032x pads leading zeros so the hex is always 32
        // characters, as digest responses need.
        return String.format("%032x", new BigInteger(1, digest));
    }

    void close() {
        socket.close();
    }
}
