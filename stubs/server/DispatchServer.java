// Stand-in of the police dispatch centre's SIP server, for running and testing the app on this
// machine (own code). A single-file program: java stubs/server/DispatchServer.java [port [ringMs]]
// It listens on UDP (default 5080) of the loopback and answers as the dispatch centre:
// INVITE -> 100, 180, then after ringMs (default 500) 200 with SDP; ACK, re-INVITE, INFO,
// MESSAGE, BYE, OPTIONS -> 200; CANCEL -> 200 and 487 for the INVITE. Each request is printed
// (method and URI, From, the custom headers such as P-Called-Party-ID, Content-Type, body with
// \r \n escaped), flushed. Each line typed on stdin "USER TEXT" is sent to the caller (learnt
// from the last INVITE's source) as a MESSAGE from sip:USER@host, e.g.
// "system_channel >>sip_talk<<" or "110 hello"; "bye" hangs up the current call with a BYE.
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DispatchServer {
    private static final List<String> STANDARD = Arrays.asList("via", "to", "call-id", "cseq", "contact",
            "max-forwards", "content-length", "user-agent", "allow", "supported");

    private final DatagramSocket socket;
    private final String host;
    private final int port;
    private final long ringMs;
    private final PrintStream out;
    private final Random random = new Random();
    private int cseq = 1;
    // the current call: the caller's address, its INVITE, our To tag; null when none
    private InetSocketAddress caller;
    private Msg invite;
    private String toTag;
    private boolean answered;

    /** One SIP message: start line, headers in order, body. */
    static final class Msg {
        String start;
        final List<String[]> headers = new ArrayList<>();
        String body = "";

        static Msg parse(String text) {
            Msg m = new Msg();
            int end = text.indexOf("\r\n\r\n");
            m.body = end < 0 ? "" : text.substring(end + 4);
            String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
            m.start = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) {
                    // Compact header names such as i or f are stored as sent, so get("Call-ID")
                    // does not find them, while SIP treats them as the long forms.
                    m.headers.add(new String[] { lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim() });
                }
            }
            return m;
        }

        String get(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        Msg add(String name, String value) {
            headers.add(new String[] { name, value });
            return this;
        }

        byte[] bytes() {
            StringBuilder sb = new StringBuilder(start).append("\r\n");
            for (String[] h : headers) {
                sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            return sb.append("Content-Length: ").append(b.length).append("\r\n\r\n").append(body)
                    .toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    DispatchServer(int port, long ringMs) throws Exception {
        this.port = port;
        this.ringMs = ringMs;
        this.host = InetAddress.getLoopbackAddress().getHostAddress();
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 5080,
                args.length > 1 ? Long.parseLong(args[1]) : 500);
        Thread reader = new Thread(server::receiveLoop, "sip");
        reader.setDaemon(true);
        reader.start();
        server.out.println("DispatchServer listening on udp " + server.host + ":" + server.port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            server.command(line.trim());
        }
    }

    private void receiveLoop() {
        byte[] buf = new byte[65535];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                Msg m = Msg.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                handle(m, (InetSocketAddress) p.getSocketAddress());
            } catch (Exception e) {
                out.println("error: " + e);
            }
        }
    }

    private synchronized void handle(Msg m, InetSocketAddress from) throws Exception {
        if (m.start.startsWith("SIP/2.0")) {
            out.println("response " + m.start.substring(8) + " (" + m.get("CSeq") + ")");
            return;
        }
        String method = m.start.split(" ")[0];
        print(m);
        String callId = m.get("Call-ID");
        boolean inCall = invite != null && callId != null && callId.equals(invite.get("Call-ID"));
        switch (method) {
            case "INVITE":
                // An initial INVITE retransmitted over UDP has no To tag, so here it starts the
                // call again with a fresh tag, where a SIP UAS would resend its last response for
                // that transaction.
                if (inCall && m.get("To").contains(";tag=")) {
                    send(answer(m, 200, "OK", true), from);
                    return;
                }
                caller = from;
                invite = m;
                toTag = token();
                answered = false;
                send(response(m, 100, "Trying", null), from);
                send(response(m, 180, "Ringing", toTag), from);
                final Msg ringing = m;
                new Thread(() -> ring(ringing)).start();
                return;
            case "ACK":
                return;
            case "CANCEL":
                // Answered 200 even when no INVITE matches; a SIP UAS answers 481 to a CANCEL it
                // cannot match.
                send(response(m, 200, "OK", toTag), from);
                if (inCall && !answered) {
                    answered = true;
                    send(response(invite, 487, "Request Terminated", toTag), from);
                    invite = null;
                }
                return;
            case "BYE":
                // Also 200 for a BYE outside the current call, where a SIP UAS answers 481.
                send(response(m, 200, "OK", null), from);
                if (inCall) {
                    invite = null;
                }
                return;
            default:
                // Every other method, known or not, gets 200; a SIP UAS rejects methods it does
                // not support with 405 or 501.
                send(response(m, 200, "OK", token()), from);
        }
    }

    private void ring(Msg m) {
        try {
            Thread.sleep(ringMs);
            synchronized (this) {
                if (invite == m && !answered) {
                    answered = true;
                    // Sent only once: over UDP a SIP UAS retransmits a 2xx to INVITE until the ACK
                    // arrives, which this server never does.
                    send(answer(m, 200, "OK", false), caller);
                }
            }
        } catch (Exception e) {
            out.println("error: " + e);
        }
    }

    private Msg answer(Msg m, int code, String reason, boolean reinvite) {
        Msg r = response(m, code, reason, reinvite ? null : toTag)
                .add("Contact", "<sip:dispatch@" + host + ":" + port + ">").add("Content-Type", "application/sdp");
        r.body = "v=0\r\no=dispatch 1 " + (cseq++) + " IN IP4 " + host + "\r\ns=Dispatch\r\nc=IN IP4 " + host
                + "\r\nt=0 0\r\nm=audio 17078 RTP/AVP 18\r\na=rtpmap:18 G729/8000\r\n"
                + "m=video 19078 RTP/AVP 97\r\na=rtpmap:97 H264/90000\r\n";
        return r;
    }

    private static Msg response(Msg m, int code, String reason, String tag) {
        Msg r = new Msg();
        r.start = "SIP/2.0 " + code + " " + reason;
        for (String[] h : m.headers) {
            String n = h[0].toLowerCase();
            if (n.equals("via") || n.equals("from") || n.equals("call-id") || n.equals("cseq")) {
                r.add(h[0], h[1]);
            } else if (n.equals("to")) {
                r.add("To", h[1].contains(";tag=") || tag == null ? h[1] : h[1] + ";tag=" + tag);
            }
        }
        return r;
    }

    private synchronized void command(String line) throws Exception {
        if (line.isEmpty()) {
            return;
        }
        if (caller == null || invite == null) {
            out.println("no call");
            return;
        }
        String callerUri = uri(invite.get("Contact") != null ? invite.get("Contact") : invite.get("From"));
        Msg m = new Msg();
        if (line.equals("bye")) {
            m.start = "BYE " + callerUri + " SIP/2.0";
            m.add("Via", "SIP/2.0/UDP " + host + ":" + port + ";branch=z9hG4bK" + token())
                    .add("From", invite.get("To") + ";tag=" + toTag).add("To", invite.get("From"))
                    .add("Call-ID", invite.get("Call-ID"));
            invite = null;
        } else {
            int space = line.indexOf(' ');
            String user = space < 0 ? line : line.substring(0, space);
            m.start = "MESSAGE " + callerUri + " SIP/2.0";
            m.add("Via", "SIP/2.0/UDP " + host + ":" + port + ";branch=z9hG4bK" + token())
                    .add("From", "<sip:" + user + "@" + host + ":" + port + ">;tag=" + token())
                    .add("To", "<" + uri(invite.get("From")) + ">").add("Call-ID", token() + "@" + host)
                    .add("Content-Type", "text/plain;charset=UTF-8");
            m.body = space < 0 ? "" : line.substring(space + 1);
        }
        m.add("Max-Forwards", "70").add("CSeq", (cseq++) + " " + m.start.split(" ")[0]);
        send(m, caller);
        out.println("sent " + m.start.split(" ")[0] + (m.body.isEmpty() ? "" : " " + m.body));
    }

    private void print(Msg m) {
        StringBuilder sb = new StringBuilder(m.start.substring(0, m.start.lastIndexOf(' ')));
        for (String[] h : m.headers) {
            if (!STANDARD.contains(h[0].toLowerCase())) {
                sb.append("\n  ").append(h[0]).append(": ").append(h[1]);
            }
        }
        if (!m.body.isEmpty()) {
            sb.append("\n  Body: ").append(m.body.replace("\r", "\\r").replace("\n", "\\n"));
        }
        out.println(sb);
    }

    private static String uri(String header) {
        int lt = header.indexOf('<');
        return lt < 0 ? header.split(";")[0].trim() : header.substring(lt + 1, header.indexOf('>', lt));
    }

    private void send(Msg m, InetSocketAddress to) throws Exception {
        byte[] b = m.bytes();
        socket.send(new DatagramPacket(b, b.length, to));
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
