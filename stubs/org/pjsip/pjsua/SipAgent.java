/*
 * Stand-in for the native pjsip stack behind the pjsua binding (not served by any registry): the
 * SIP user agent that pjsua's calls drive. Signalling is real, SIP over UDP handed on to JAIN-SIP,
 * whose clientauthutils answer digest challenges; the SDP names the RTP port that is held, and no
 * audio is sent. Callbacks come on JAIN-SIP's threads, as pjsua's come on its own.
 */
package org.pjsip.pjsua;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Turns pjsua calls into SIP traffic and reports the outcome back through pjsua.callback. The
 * calls must come in order: init builds the stack, createTransport opens the UDP listening point,
 * and start sets the running flag, which addAccount and makeCall require. Accounts live in a map
 * keyed by the lowest free id. Their REGISTERs are counted in registering so that destroy can wait
 * for them, and one timer thread renews them. Calls take the first free slot of a fixed array
 * whose size comes from maxCalls. Each client transaction carries its Account or Call as
 * application data, and processResponse and processTimeout use it to route answers.
 */
final class SipAgent implements SipListener {

    /** An account: its identity, registrar, credential and the last registration's outcome. */
    static final class Account {
        final int id;
        final String uri, regUri, authUser, realm, password;
        final int timeout;
        final String callId = "reg-" + Long.toHexString(RANDOM.nextLong());
        long cseq = 1;
        volatile int status, expires;
        ScheduledFuture<?> renewal;

        Account(int id, pjsua_acc_config cfg) {
            this.id = id;
            uri = cfg.id.getPtr();
            regUri = cfg.regUri == null ? null : cfg.regUri.getPtr();
            timeout = cfg.regTimeout;
            boolean hasCred = cfg.credCount > 0 && cfg.cred.username != null;
            authUser = hasCred ? cfg.cred.username.getPtr() : null;
            realm = hasCred && cfg.cred.realm != null ? cfg.cred.realm.getPtr() : "*";
            password = hasCred && cfg.cred.data != null ? cfg.cred.data.getPtr() : "";
        }
    }

    /** A call: its INVITE session state, dialog and media state. */
    static final class Call {
        final int id;
        final Account account;
        final boolean incoming;
        final String callId;
        final String tag = Long.toHexString(RANDOM.nextLong());
        volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        volatile pjsua_call_media_status media = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
        String remote;
        int slot = -1;
        Dialog dialog;
        ClientTransaction inviteTx;
        ServerTransaction serverTx;
        Request invite;
        String direction = "sendrecv";

        Call(int id, Account account, boolean incoming, String callId) {
            this.id = id;
            this.account = account;
            this.incoming = incoming;
            this.callId = callId;
        }
    }

    private static final Random RANDOM = new Random();
    private static final Map<String, Integer> STATIC_PAYLOADS = Map.of(
            "PCMU/8000", 0, "GSM/8000", 3, "PCMA/8000", 8, "G722/16000", 9, "G729/8000", 18);

    private final String host = System.getProperty("pjsua.address", "127.0.0.1");
    private final AddressFactoryImpl addresses = new AddressFactoryImpl();
    private final HeaderFactoryImpl headers = new HeaderFactoryImpl();
    private final MessageFactoryImpl messages = new MessageFactoryImpl();
    private final Map<Integer, Account> accounts = new TreeMap<Integer, Account>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pjsua-timer");
        t.setDaemon(true);
        return t;
    });
    private Call[] calls = new Call[0];
    private String userAgent = "pjsua";
    private SipStackImpl stack;
    private SipProvider provider;
    private AuthenticationHelper auth;
    private int sipPort;
    private DatagramSocket rtp;
    private volatile boolean running;
    /** REGISTER transactions under way, their digest retries included. */
    private int registering;

    static boolean isSipUri(String url) {
        try {
            return url != null && (url.startsWith("sip:") || url.startsWith("sips:"))
                    && new AddressFactoryImpl().createURI(url).isSipURI();
        } catch (Exception e) {
            return false;
        }
    }

    /* ---------------------------------------------------------------- stack life */

    synchronized int init(pjsua_config cfg) {
        if (cfg.userAgent != null) {
            userAgent = cfg.userAgent.getPtr();
        }
        calls = new Call[Math.max(1, cfg.maxCalls)];
        List<String> stun = new ArrayList<String>();
        for (int i = 0; i < cfg.stunSrvCnt; i++) {
            stun.add(cfg.stunSrv[i].getPtr());
        }
        if (!stun.isEmpty() && !stunAnswers(stun)) {
            return pjsua.STUN_SERVER_FAIL;
        }
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "pjsua-" + System.nanoTime());
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        try {
            stack = new SipStackImpl(properties);
        } catch (Exception e) {
            return pjsua.PJ_EUNKNOWN;
        }
        auth = stack.getAuthenticationHelper((tx, realm) -> credentials(tx.getApplicationData(), realm),
                headers);
        return pjsua.PJ_SUCCESS;
    }

    /** Sends STUN binding requests to each server for about three seconds; true on an answer. */
    private static boolean stunAnswers(List<String> servers) {
        byte[] request = new byte[20];
        RANDOM.nextBytes(request);
        request[0] = 0;
        request[1] = 1;
        request[2] = 0;
        request[3] = 0;
        request[4] = 0x21;
        request[5] = 0x12;
        request[6] = (byte) 0xA4;
        request[7] = 0x42;
        long end = System.currentTimeMillis() + 3000;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(500);
            while (System.currentTimeMillis() < end) {
                for (String server : servers) {
                    String[] hostPort = server.split(":");
                    int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 3478;
                    socket.send(new DatagramPacket(request, request.length,
                            new InetSocketAddress(hostPort[0], port)));
                }
                byte[] buffer = new byte[1500];
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                    if (answer.getLength() >= 20 && buffer[0] == 1 && buffer[1] == 1
                            && Arrays.equals(Arrays.copyOfRange(buffer, 4, 20),
                                    Arrays.copyOfRange(request, 4, 20))) {
                        return true;
                    }
                } catch (SocketTimeoutException e) {
                    // ask again
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return false;
    }

    synchronized int createTransport(int port, int[] transportId) {
        if (stack == null) {
            return pjsua.PJ_EINVALIDOP;
        }
        try {
            if (port == 0) {
                // JAIN-SIP refuses port 0: take a free one from the system.
                try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(host))) {
                    port = probe.getLocalPort();
                }
            }
            ListeningPoint point = stack.createListeningPoint(host, port, ListeningPoint.UDP);
            provider = stack.createSipProvider(point);
            provider.addSipListener(this);
            sipPort = port;
            transportId[0] = 0;
            return pjsua.PJ_SUCCESS;
        } catch (Exception e) {
            return pjsua.PJ_EADDRINUSE;
        }
    }

    /** Binds the RTP port, replacing the one held. */
    synchronized int bindRtp(int port) {
        if (rtp != null) {
            rtp.close();
            rtp = null;
        }
        try {
            rtp = new DatagramSocket(port, InetAddress.getByName(host));
            return pjsua.PJ_SUCCESS;
        } catch (IOException e) {
            return pjsua.PJ_EADDRINUSE;
        }
    }

    synchronized int start() {
        if (provider == null) {
            return pjsua.PJ_EINVALIDOP;
        }
        try {
            stack.start();
        } catch (Exception e) {
            return pjsua.PJ_EUNKNOWN;
        }
        running = true;
        return pjsua.PJ_SUCCESS;
    }

    void destroy() {
        // Calls still up are hung up first, with their callbacks, as pjsua does.
        for (int id = 0; id < calls.length; id++) {
            hangup(id);
        }
        SipStackImpl stopping;
        synchronized (this) {
            // Registrations under way, un-REGISTERs included, end first, for a few seconds at most.
            long end = System.currentTimeMillis() + 4000;
            for (long left = 4000; registering > 0 && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            running = false;
            timer.shutdownNow();
            if (rtp != null) {
                rtp.close();
            }
            accounts.clear();
            Arrays.fill(calls, null);
            stopping = stack;
        }
        // Outside the lock: the stack's threads may be waiting for it.
        if (stopping != null) {
            stopping.stop();
        }
    }

    /* ---------------------------------------------------------------- accounts */

    synchronized Account account(int id) {
        return accounts.get(id);
    }

    synchronized int addAccount(pjsua_acc_config cfg, int[] accountId) {
        if (!running) {
            return pjsua.PJ_EINVALIDOP;
        }
        if (cfg.id == null || !isSipUri(cfg.id.getPtr())) {
            return pjsua.PJSIP_EINVALIDURI;
        }
        int id = 0;
        while (accounts.containsKey(id)) {
            id++;
        }
        Account account = new Account(id, cfg);
        accounts.put(id, account);
        accountId[0] = id;
        if (account.regUri != null) {
            register(account, account.timeout);
        }
        return pjsua.PJ_SUCCESS;
    }

    synchronized int deleteAccount(int id) {
        Account account = accounts.remove(id);
        if (account == null) {
            return pjsua.PJ_EINVAL;
        }
        if (account.renewal != null) {
            account.renewal.cancel(false);
        }
        if (account.regUri != null && running) {
            // The account is gone, so the answer to this un-REGISTER makes no callback.
            register(account, 0);
        }
        return pjsua.PJ_SUCCESS;
    }

    synchronized int setRegistration(int id, boolean renew) {
        Account account = accounts.get(id);
        if (account == null || account.regUri == null || !running) {
            return pjsua.PJ_EINVAL;
        }
        register(account, renew ? account.timeout : 0);
        return pjsua.PJ_SUCCESS;
    }

    private synchronized void register(Account account, int expires) {
        try {
            Request request = request(Request.REGISTER, account.regUri, account.uri, account.uri,
                    account.callId, account.cseq++);
            request.addHeader(headers.createExpiresHeader(expires));
            send(request, account);
            registering++;
        } catch (Exception e) {
            registered(account, 503, 0);
        }
    }

    private synchronized void registerEnded() {
        registering--;
        notifyAll();
    }

    private void registered(Account account, int code, int expires) {
        synchronized (this) {
            if (accounts.get(account.id) != account || !running) {
                return;
            }
            account.status = code;
            account.expires = code / 100 == 2 ? expires : 0;
            if (account.renewal != null) {
                account.renewal.cancel(false);
            }
            if (code / 100 == 2 && expires > 0) {
                // Renews at half the granted time, well before the registration runs out.
                account.renewal = timer.schedule(() -> register(account, account.timeout),
                        Math.max(1, expires / 2), TimeUnit.SECONDS);
            }
        }
        pjsua.callback.on_reg_state(account.id);
    }

    private UserCredentials credentials(Object data, String realm) {
        Account account = data instanceof Call ? ((Call) data).account : (Account) data;
        if (account == null || account.authUser == null
                || !("*".equals(account.realm) || account.realm.equalsIgnoreCase(realm))) {
            return null;
        }
        return new UserCredentials() {
            public String getUserName() {
                return account.authUser;
            }

            public String getPassword() {
                return account.password;
            }

            public String getSipDomain() {
                return realm;
            }
        };
    }

    /* ---------------------------------------------------------------- calls */

    synchronized Call call(int id) {
        return id >= 0 && id < calls.length ? calls[id] : null;
    }

    synchronized long callCount() {
        long count = 0;
        for (Call call : calls) {
            if (call != null && call.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                count++;
            }
        }
        return count;
    }

    private synchronized Call newCall(Account account, boolean incoming, String callId) {
        for (int id = 0; id < calls.length; id++) {
            if (calls[id] == null) {
                calls[id] = new Call(id, account, incoming, callId);
                calls[id].slot = pjsua.addConfPort(calls[id]);
                return calls[id];
            }
        }
        return null;
    }

    private synchronized Call callOf(Message message) {
        String callId = ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
        for (Call call : calls) {
            if (call != null && call.callId.equals(callId)) {
                return call;
            }
        }
        return null;
    }

    int makeCall(int accountId, String uri, int[] callId) {
        Account account = account(accountId);
        if (account == null || !running) {
            return pjsua.PJ_EINVAL;
        }
        if (!isSipUri(uri)) {
            return pjsua.PJSIP_EINVALIDURI;
        }
        Call call = newCall(account, false, "call-" + Long.toHexString(RANDOM.nextLong()));
        if (call == null) {
            return pjsua.PJ_ETOOMANY;
        }
        callId[0] = call.id;
        try {
            Request invite = request(Request.INVITE, uri, account.uri, uri, call.callId, 1);
            offer(invite, call.direction);
            call.remote = ((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress().toString();
            call.invite = invite;
            call.inviteTx = provider.getNewClientTransaction(invite);
            call.inviteTx.setApplicationData(call);
            call.inviteTx.sendRequest();
        } catch (Exception e) {
            release(call);
            return pjsua.PJ_EUNKNOWN;
        }
        setState(call, pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_event_id_e.PJSIP_EVENT_TX_MSG, 0);
        return pjsua.PJ_SUCCESS;
    }

    int answer(int callId, int code) {
        Call call = call(callId);
        if (call == null || !call.incoming || call.state.compareTo(pjsip_inv_state.PJSIP_INV_STATE_EARLY) > 0) {
            return pjsua.PJ_EINVALIDOP;
        }
        try {
            Response response = response(code, call.invite, call.tag);
            // pjsua builds the answer SDP by negotiating against the caller's offer. This stub
            // offers only its own codec list and direction and never reads the offer, so an answer
            // can name codecs the caller did not offer.
            if (code / 100 == 2) {
                offer(response, call.direction);
            }
            call.serverTx.sendResponse(response);
        } catch (Exception e) {
            return pjsua.PJ_EUNKNOWN;
        }
        if (code < 200) {
            if (code > 100) {
                setState(call, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_event_id_e.PJSIP_EVENT_TSX_STATE, code);
            }
        } else if (code < 300) {
            // pjsua reports active media once SDP negotiation succeeds. This stub marks media
            // active as soon as it sends the 2xx, and only an RTP port is bound, so no audio
            // flows.
            setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_event_id_e.PJSIP_EVENT_TSX_STATE, code);
            mediaUpdated(call, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
        } else {
            setState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_event_id_e.PJSIP_EVENT_TSX_STATE, code);
        }
        return pjsua.PJ_SUCCESS;
    }

    /** CANCEL before an answer, 603 to an unanswered incoming call, BYE once connected. */
    int hangup(int callId) {
        Call call = call(callId);
        if (call == null || call.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return pjsua.PJ_EINVAL;
        }
        try {
            if (call.state.compareTo(pjsip_inv_state.PJSIP_INV_STATE_EARLY) <= 0) {
                if (call.incoming) {
                    call.serverTx.sendResponse(response(Response.DECLINE, call.invite, call.tag));
                } else {
                    provider.getNewClientTransaction(call.inviteTx.createCancel()).sendRequest();
                }
            } else {
                ClientTransaction bye = provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE));
                call.dialog.sendRequest(bye);
            }
        } catch (Exception e) {
            // the call ends here all the same
        }
        setState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_event_id_e.PJSIP_EVENT_TX_MSG, 0);
        return pjsua.PJ_SUCCESS;
    }

    /** Sends a re-INVITE offering the given direction; the media status follows its answer. */
    int reinvite(int callId, String direction) {
        Call call = call(callId);
        if (call == null || call.dialog == null || call.state.compareTo(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) < 0
                || call.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return pjsua.PJ_EINVALIDOP;
        }
        try {
            Request reinvite = call.dialog.createRequest(Request.INVITE);
            reinvite.addHeader(contact(call.account));
            offer(reinvite, direction);
            call.direction = direction;
            ClientTransaction tx = provider.getNewClientTransaction(reinvite);
            tx.setApplicationData(call);
            call.dialog.sendRequest(tx);
            return pjsua.PJ_SUCCESS;
        } catch (Exception e) {
            return pjsua.PJ_EINVALIDOP;
        }
    }

    /** Sends each digit as SIP INFO (application/dtmf-relay). */
    int sendDtmf(int callId, String digits) {
        Call call = call(callId);
        if (call == null || call.dialog == null || call.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            return pjsua.PJ_EINVALIDOP;
        }
        try {
            for (char digit : digits.toCharArray()) {
                Request info = call.dialog.createRequest(Request.INFO);
                info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                        headers.createContentTypeHeader("application", "dtmf-relay"));
                call.dialog.sendRequest(provider.getNewClientTransaction(info));
            }
        } catch (Exception e) {
            return pjsua.PJ_EUNKNOWN;
        }
        return pjsua.DTMF_SENT_AS_INFO;
    }

    private void setState(Call call, pjsip_inv_state state, pjsip_event_id_e cause, int code) {
        call.state = state;
        pjsua.callback.on_call_state(call.id, new pjsip_event(cause, code));
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            release(call);
        }
    }

    private void mediaUpdated(Call call, pjsua_call_media_status status) {
        call.media = status;
        pjsua.callback.on_call_media_state(call.id);
    }

    private synchronized void release(Call call) {
        if (call.id < calls.length && calls[call.id] == call) {
            calls[call.id] = null;
            pjsua.conf_remove_port(call.slot);
        }
    }

    /* ---------------------------------------------------------------- SIP events */

    @Override
    public void processRequest(RequestEvent event) {
        if (!running) {
            return;
        }
        Request request = event.getRequest();
        String method = request.getMethod();
        Call call = callOf(request);
        try {
            if (method.equals(Request.ACK)) {
                if (call != null && call.state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_event_id_e.PJSIP_EVENT_RX_MSG, 0);
                }
                return;
            }
            ServerTransaction tx = event.getServerTransaction();
            if (tx == null) {
                tx = provider.getNewServerTransaction(request);
            }
            boolean inDialog = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() != null;
            if (method.equals(Request.INVITE) && !inDialog) {
                incoming(request, tx);
            } else if (call == null) {
                tx.sendResponse(messages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
            } else if (method.equals(Request.CANCEL)) {
                tx.sendResponse(messages.createResponse(Response.OK, request));
                if (call.incoming && call.state.compareTo(pjsip_inv_state.PJSIP_INV_STATE_EARLY) <= 0) {
                    call.serverTx.sendResponse(response(Response.REQUEST_TERMINATED, call.invite, call.tag));
                    setState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_event_id_e.PJSIP_EVENT_TSX_STATE,
                            Response.REQUEST_TERMINATED);
                }
            } else {
                Response ok = response(Response.OK, request, null);
                // A re-INVITE from the peer is answered with this call's own direction, and no
                // media-state callback is made. pjsua would report remote hold when the offer is
                // sendonly and answer it recvonly. Here a peer's hold is never seen.
                if (method.equals(Request.INVITE)) {
                    offer(ok, call.direction);
                }
                tx.sendResponse(ok);
                if (method.equals(Request.BYE)) {
                    setState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_event_id_e.PJSIP_EVENT_TSX_STATE,
                            Response.OK);
                }
            }
        } catch (Exception e) {
            // a request that cannot be answered is dropped; the peer retransmits or times out
        }
    }

    private void incoming(Request invite, ServerTransaction tx) throws Exception {
        Account account;
        synchronized (this) {
            // pjsua picks the account that matches the incoming request. This stub gives every
            // incoming INVITE to the account with the lowest id, so with two accounts the call
            // goes to account 0 whatever the request URI says.
            account = accounts.isEmpty() ? null : accounts.values().iterator().next();
        }
        Call call = account == null ? null
                : newCall(account, true, ((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId());
        if (call == null) {
            tx.sendResponse(messages.createResponse(Response.BUSY_HERE, invite));
            return;
        }
        call.invite = invite;
        call.serverTx = tx;
        call.dialog = tx.getDialog();
        call.remote = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().toString();
        tx.sendResponse(messages.createResponse(Response.TRYING, invite));
        setState(call, pjsip_inv_state.PJSIP_INV_STATE_INCOMING, pjsip_event_id_e.PJSIP_EVENT_RX_MSG, 0);
        pjsua.callback.on_incoming_call(account.id, call.id, new SWIGTYPE_p_pjsip_rx_data(invite));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        ClientTransaction tx = event.getClientTransaction();
        int code = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (!running || tx == null || tx.getApplicationData() == null) {
            return;
        }
        Object data = tx.getApplicationData();
        Request sent = tx.getRequest();
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                && sent.getHeader(AuthorizationHeader.NAME) == null
                && sent.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            try {
                // Only a first challenge is answered. The sent request must carry no Authorization
                // or Proxy-Authorization header, so a second 401 or 407 after a retry is taken as
                // the final answer.
                ClientTransaction retry = auth.handleChallenge(response, tx, provider, 5);
                retry.setApplicationData(data);
                if (data instanceof Account) {
                    Account account = (Account) data;
                    account.cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber() + 1;
                } else if (tx == ((Call) data).inviteTx) {
                    ((Call) data).inviteTx = retry;
                }
                retry.sendRequest();
                return;
            } catch (Exception e) {
                // no credential for that realm: the challenge is the final answer
            }
        }
        if (data instanceof Account) {
            if (code >= 200) {
                registerEnded();
                registered((Account) data, code, grantedExpiry(response, sent));
            }
        } else if (cseq.getMethod().equals(Request.INVITE)) {
            inviteAnswered((Call) data, tx, response, code, cseq.getSeqNumber());
        }
    }

    private static int grantedExpiry(Response response, Request sent) {
        ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
        if (contact != null && contact.getExpires() >= 0) {
            return contact.getExpires();
        }
        ExpiresHeader expires = response.getExpires() != null ? response.getExpires() : sent.getExpires();
        return expires == null ? 0 : expires.getExpires();
    }

    private void inviteAnswered(Call call, ClientTransaction tx, Response response, int code, long seq) {
        if (call(call.id) != call) {
            return;
        }
        try {
            if (code / 100 == 2) {
                call.dialog = tx.getDialog();
                call.dialog.sendAck(call.dialog.createAck(seq));
            }
        } catch (Exception e) {
            // the 2xx is retransmitted and acknowledged again
        }
        // Answers on a transaction other than the current INVITE are re-INVITE answers. A 2xx to
        // one of them only changes the media status: local hold for sendonly, active otherwise.
        // Its failures leave the call as it was.
        if (tx != call.inviteTx) {
            if (code / 100 == 2) {
                mediaUpdated(call, call.direction.equals("sendonly")
                        ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
                        : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
            }
        } else if (code < 200) {
            if (code > 100 && call.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                setState(call, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_event_id_e.PJSIP_EVENT_TSX_STATE, code);
            }
        } else if (code < 300) {
            if (call.state.compareTo(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) < 0) {
                setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_event_id_e.PJSIP_EVENT_TSX_STATE, code);
                mediaUpdated(call, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
                // An outgoing call reports CONNECTING, active media and CONFIRMED together when
                // the first 2xx arrives. The state check keeps retransmitted 2xx answers from
                // firing the callbacks again.
                setState(call, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_event_id_e.PJSIP_EVENT_TX_MSG, code);
            }
        } else {
            setState(call, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_event_id_e.PJSIP_EVENT_TSX_STATE, code);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (!running || event.isServerTransaction()) {
            return;
        }
        Object data = event.getClientTransaction().getApplicationData();
        if (data instanceof Account) {
            registerEnded();
            registered((Account) data, Response.REQUEST_TIMEOUT, 0);
        } else if (data instanceof Call && event.getClientTransaction() == ((Call) data).inviteTx
                && ((Call) data).state.compareTo(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) < 0
                && call(((Call) data).id) == data) {
            setState((Call) data, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                    pjsip_event_id_e.PJSIP_EVENT_TSX_STATE, Response.REQUEST_TIMEOUT);
        }
    }

    /**
     * Transport errors, ended transactions and ended dialogs make no callback in this stub. A
     * dialog the peer ends without a BYE leaves the call in its slot until it is hung up.
     */
    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    /* ---------------------------------------------------------------- messages */

    private Request request(String method, String target, String from, String to, String callId,
            long cseq) throws Exception {
        Address fromAddress = addresses.createAddress(from);
        Request request = messages.createRequest(addresses.createURI(target), method,
                headers.createCallIdHeader(callId), headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(fromAddress, Long.toHexString(RANDOM.nextLong())),
                headers.createToHeader(addresses.createAddress(to), null),
                Collections.singletonList(headers.createViaHeader(host, sipPort, ListeningPoint.UDP, null)),
                headers.createMaxForwardsHeader(70));
        request.addHeader(headers.createHeader("User-Agent", userAgent));
        request.addHeader(contact(fromAddress));
        return request;
    }

    private ContactHeader contact(Account account) throws Exception {
        return contact(addresses.createAddress(account.uri));
    }

    private ContactHeader contact(Address identity) throws Exception {
        SipURI uri = addresses.createSipURI(((SipURI) identity.getURI()).getUser(), host);
        uri.setPort(sipPort);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private Response response(int code, Request request, String tag) throws Exception {
        Response response = messages.createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (tag != null && to.getTag() == null) {
            to.setTag(tag);
        }
        Call call = callOf(request);
        if (call != null && code / 100 == 2) {
            response.addHeader(contact(call.account));
        }
        return response;
    }

    private void send(Request request, Object data) throws Exception {
        ClientTransaction tx = provider.getNewClientTransaction(request);
        tx.setApplicationData(data);
        tx.sendRequest();
    }

    private void offer(Message message, String direction) throws Exception {
        message.setContent(sdp(direction), headers.createContentTypeHeader("application", "sdp"));
    }

    /** An SDP offer or answer: the codecs above priority zero, highest first, and telephone-event. */
    private String sdp(String direction) {
        List<Map.Entry<String, Integer>> offered;
        synchronized (pjsua.codecs) {
            offered = new ArrayList<Map.Entry<String, Integer>>(pjsua.codecs.entrySet());
        }
        offered.removeIf(codec -> codec.getValue() <= 0);
        offered.sort((a, b) -> b.getValue() - a.getValue());
        StringBuilder formats = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        int dynamic = 96;
        for (Map.Entry<String, Integer> codec : offered) {
            Integer payload = STATIC_PAYLOADS.get(codec.getKey());
            int type = payload != null ? payload : dynamic++;
            formats.append(' ').append(type);
            maps.append("a=rtpmap:").append(type).append(' ').append(codec.getKey()).append("\r\n");
        }
        // With no RTP port bound, the m-line carries port 0. SDP reads a zero port as a disabled
        // stream, so peers may refuse the audio.
        int port = rtp == null ? 0 : rtp.getLocalPort();
        long session = System.currentTimeMillis() / 1000;
        return "v=0\r\no=- " + session + " " + session + " IN IP4 " + host + "\r\ns=pjmedia\r\n"
                + "c=IN IP4 " + host + "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP" + formats + " 101\r\n"
                + maps + "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=" + direction + "\r\n";
    }
}
