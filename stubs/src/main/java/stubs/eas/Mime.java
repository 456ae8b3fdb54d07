/*
 * Stand-in for the Exchange server's message store parser (part of the stand-in EAS server):
 * reads RFC 822 / MIME messages (headers, encoded words, multipart, base64, quoted-printable,
 * text/calendar invitations) into a Mail, and writes a Mail back out as MIME.
 */
package stubs.eas;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A parsed mail message. */
final class Mail {
    String from = "", to = "", cc = "", bcc = "", replyTo, subject = "", messageId;
    long date;
    int importance = 1;
    String text, html;
    final List<Att> atts = new ArrayList<>();
    /** Invitation read from a text/calendar part with METHOD:REQUEST; null otherwise. */
    Meeting meeting;
    /** The message as received; rebuilt by Mime.write when the server composes one. */
    byte[] raw;

    static final class Att {
        final String name, type;
        final byte[] data;
        Att(String name, String type, byte[] data) { this.name = name; this.type = type; this.data = data; }
    }

    static final class Meeting {
        String uid, subject = "", location = "", organizer = "";
        long start, end;
        boolean allDay;
    }

    /** Plain text of the body (HTML reduced to text when there is no text part). */
    String plain() { return text != null ? text : html != null ? Mime.htmlToText(html) : ""; }
}

final class Mime {
    private Mime() {}

    private static final Pattern ADDR = Pattern.compile("[^\\s<>,;:\"()\\[\\]]+@[^\\s<>,;:\"()\\[\\]]+");
    private static final Pattern WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=");

    static Mail parse(byte[] raw) {
        Mail m = new Mail();
        m.raw = raw;
        Map<String, String> h = new LinkedHashMap<>();
        byte[] body = split(raw, h);
        m.from = words(h.getOrDefault("from", ""));
        m.to = words(h.getOrDefault("to", ""));
        m.cc = words(h.getOrDefault("cc", ""));
        m.bcc = words(h.getOrDefault("bcc", ""));
        m.replyTo = h.containsKey("reply-to") ? words(h.get("reply-to")) : null;
        m.subject = words(h.getOrDefault("subject", ""));
        m.messageId = h.get("message-id");
        if (h.containsKey("date")) {
            try {
                m.date = ZonedDateTime.parse(h.get("date").replaceAll("\\s*\\(.*\\)$", "").trim(),
                    DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (RuntimeException e) { /* keep the time of arrival */ }
        }
        String prio = h.getOrDefault("x-priority", "3").trim();
        String imp = h.getOrDefault("importance", "").trim().toLowerCase(Locale.ROOT);
        if (prio.startsWith("1") || prio.startsWith("2") || imp.equals("high")) m.importance = 2;
        else if (prio.startsWith("4") || prio.startsWith("5") || imp.equals("low")) m.importance = 0;
        walk(h, body, m);
        return m;
    }

    /** Splits headers (lower-case names, unfolded) from the body and returns the body. */
    private static byte[] split(byte[] raw, Map<String, String> h) {
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        int end = s.indexOf("\r\n\r\n"), skip = 4;
        int lf = s.indexOf("\n\n");
        if (end < 0 || (lf >= 0 && lf < end)) { end = lf; skip = 2; }
        if (s.startsWith("\r\n") || s.startsWith("\n")) { end = 0; skip = s.startsWith("\r\n") ? 2 : 1; }
        if (end < 0) { end = s.length(); skip = 0; }
        String head = new String(raw, 0, end, StandardCharsets.UTF_8);
        String last = null;
        for (String line : head.split("\r?\n")) {
            if (!line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
                h.put(last, h.get(last) + " " + line.trim());
            } else if (line.indexOf(':') > 0) {
                last = line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT);
                // When a header name repeats, only its first value is kept, and a later
                // duplicate's folded lines are dropped too because last is set to null. RFC 5322
                // lets trace fields such as Received appear many times.
                if (!h.containsKey(last)) h.put(last, line.substring(line.indexOf(':') + 1).trim());
                else last = null;
            }
        }
        int from = Math.min(raw.length, end + skip);
        byte[] b = new byte[raw.length - from];
        System.arraycopy(raw, from, b, 0, b.length);
        return b;
    }

    private static void walk(Map<String, String> h, byte[] body, Mail m) {
        String ct = h.getOrDefault("content-type", "text/plain");
        String type = ct.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/")) {
            String b = param(ct, "boundary");
            if (b == null) return;
            String s = new String(body, StandardCharsets.ISO_8859_1), d = "--" + b;
            List<Integer> marks = new ArrayList<>();
            for (int p = s.indexOf(d); p >= 0; p = s.indexOf(d, p + d.length())) {
                if (p == 0 || s.charAt(p - 1) == '\n') marks.add(p);
            }
            for (int k = 0; k + 1 < marks.size(); k++) {
                int start = s.indexOf('\n', marks.get(k));
                if (s.startsWith(d + "--", marks.get(k)) || start < 0 || start >= marks.get(k + 1)) break;
                String part = s.substring(start + 1, marks.get(k + 1)).replaceFirst("\r?\n$", "");
                Map<String, String> ph = new LinkedHashMap<>();
                byte[] pb = split(part.getBytes(StandardCharsets.ISO_8859_1), ph);
                walk(ph, pb, m);
            }
            return;
        }
        String cte = h.getOrDefault("content-transfer-encoding", "").trim().toLowerCase(Locale.ROOT);
        byte[] data = cte.equals("base64") ? Base64.getMimeDecoder().decode(body)
            : cte.equals("quoted-printable") ? qp(body) : body;
        String disp = h.getOrDefault("content-disposition", "");
        String name = param(disp, "filename");
        if (name == null) name = param(ct, "name");
        if (name != null) name = words(name);
        String cs = param(ct, "charset");
        if (type.equals("text/calendar")) {
            Mail.Meeting mt = ics(text(data, cs));
            if (mt != null && m.meeting == null) { m.meeting = mt; return; }
        }
        boolean attach = disp.toLowerCase(Locale.ROOT).startsWith("attachment") || (name != null && !type.startsWith("text/"));
        if (!attach && type.equals("text/plain") && m.text == null) m.text = text(data, cs);
        else if (!attach && type.equals("text/html") && m.html == null) m.html = text(data, cs);
        else m.atts.add(new Mail.Att(name != null ? name : type.equals("message/rfc822") ? "message.eml" : "attachment", type, data));
    }

    static String param(String header, String key) {
        // Only a plain key= or a single key*= is matched, and a key*= value comes back raw, for
        // example utf-8''na%20me. RFC 2231 would strip the charset prefix, percent-decode the
        // value and join continuations such as filename*0= and filename*1=, but this pattern does
        // none of that and skips them.
        Matcher x = Pattern.compile("(?i);\\s*" + key + "\\*?=\\s*(\"([^\"]*)\"|[^;\\s]+)").matcher(header);
        if (!x.find()) return null;
        return x.group(2) != null ? x.group(2) : x.group(1);
    }

    private static String text(byte[] data, String cs) {
        try {
            return new String(data, cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs));
        } catch (RuntimeException e) {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }

    static byte[] qp(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int c = in[i] & 0xff;
            if (c == '=' && i + 1 < in.length && (in[i + 1] == '\r' || in[i + 1] == '\n')) {
                i += in[i + 1] == '\r' && i + 2 < in.length && in[i + 2] == '\n' ? 2 : 1;
            } else if (c == '=' && i + 2 < in.length && hex(in[i + 1]) >= 0 && hex(in[i + 2]) >= 0) {
                out.write(hex(in[i + 1]) * 16 + hex(in[i + 2]));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    private static int hex(byte b) { return Character.digit((char) b, 16); }

    /** Decodes RFC 2047 encoded words. */
    static String words(String s) {
        s = s.replaceAll("\\?=\\s+=\\?", "?==?");
        StringBuffer sb = new StringBuffer();
        Matcher x = WORD.matcher(s);
        while (x.find()) {
            byte[] b = x.group(2).equalsIgnoreCase("B") ? Base64.getMimeDecoder().decode(x.group(3))
                : qp(x.group(3).replace('_', ' ').getBytes(StandardCharsets.ISO_8859_1));
            x.appendReplacement(sb, Matcher.quoteReplacement(text(b, x.group(1))));
        }
        x.appendTail(sb);
        return sb.toString();
    }

    /** The e-mail addresses named in an address header. */
    static Set<String> addresses(String header) {
        Set<String> r = new LinkedHashSet<>();
        Matcher x = ADDR.matcher(header == null ? "" : header);
        while (x.find()) r.add(x.group().toLowerCase(Locale.ROOT));
        return r;
    }

    /** Reads the first VEVENT of an iCalendar REQUEST. */
    static Mail.Meeting ics(String s) {
        String u = s.replaceAll("\r?\n[ \t]", "");
        if (!Pattern.compile("(?im)^METHOD:REQUEST\\s*$").matcher(u).find()) return null;
        Mail.Meeting mt = new Mail.Meeting();
        boolean in = false;
        for (String line : u.split("\r?\n")) {
            if (line.startsWith("BEGIN:VEVENT")) in = true;
            if (line.startsWith("END:VEVENT")) break;
            int c = line.indexOf(':');
            if (!in || c < 0) continue;
            String key = line.substring(0, c), val = line.substring(c + 1).replace("\\n", "\n").replaceAll("\\\\([,;\\\\])", "$1");
            String k = key.split(";")[0].toUpperCase(Locale.ROOT);
            if (k.equals("UID")) mt.uid = val;
            else if (k.equals("SUMMARY")) mt.subject = val;
            else if (k.equals("LOCATION")) mt.location = val;
            else if (k.equals("ORGANIZER")) mt.organizer = val.replaceFirst("(?i)^mailto:", "");
            else if (k.equals("DTSTART")) { mt.start = icsTime(key, val); mt.allDay = val.length() == 8; }
            else if (k.equals("DTEND")) mt.end = icsTime(key, val);
        }
        if (mt.uid == null) mt.uid = "uid-" + mt.start + "-" + mt.subject.hashCode();
        if (mt.end == 0) mt.end = mt.start + (mt.allDay ? 86400000L : 3600000L);
        return mt;
    }

    private static long icsTime(String key, String v) {
        try {
            if (v.length() == 8) return LocalDate.parse(v, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            LocalDateTime t = LocalDateTime.parse(v.replace("Z", ""), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
            String tz = param(key, "TZID");
            // A time with neither a trailing Z nor a TZID is read as UTC here, while RFC 5545
            // treats it as floating local time. A TZID that ZoneId cannot resolve also falls back
            // to UTC.
            ZoneId z = ZoneOffset.UTC;
            if (!v.endsWith("Z") && tz != null) try { z = ZoneId.of(tz); } catch (RuntimeException e) { /* UTC */ }
            return t.atZone(z).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return System.currentTimeMillis();
        }
    }

    static String htmlToText(String html) {
        String s = html.replaceAll("(?is)<(style|script|head)[^>]*>.*?</\\1>", "")
            .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</tr>|</h\\d>|</li>", "\n").replaceAll("<[^>]*>", "");
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        // Only decimal references such as &#233; are decoded. Hexadecimal ones such as &#xE9; are
        // left as written, and only the few named entities in the line above are handled, although
        // HTML defines many more.
        Matcher x = Pattern.compile("&#(\\d+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (x.find()) x.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(x.group(1)))));
        x.appendTail(sb);
        return sb.toString().replace("&amp;", "&").replaceAll("[ \t]+\n", "\n").replaceAll("\n{3,}", "\n\n").trim();
    }

    /** Builds the MIME form of a message composed by the server. */
    static byte[] write(Mail m) {
        StringBuilder sb = new StringBuilder();
        sb.append("From: ").append(m.from).append("\r\n");
        if (!m.to.isEmpty()) sb.append("To: ").append(m.to).append("\r\n");
        if (!m.cc.isEmpty()) sb.append("Cc: ").append(m.cc).append("\r\n");
        sb.append("Subject: ").append(encodeWord(m.subject)).append("\r\n");
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        sb.append("Date: ").append(f.format(new Date(m.date))).append("\r\n");
        if (m.messageId != null) sb.append("Message-ID: ").append(m.messageId).append("\r\n");
        sb.append("MIME-Version: 1.0\r\n");
        String text = "Content-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n" + m.plain() + "\r\n";
        if (m.atts.isEmpty() && m.html == null) return (sb + text).getBytes(StandardCharsets.UTF_8);
        String b = "=_stub_" + Long.toHexString(m.date) + "_" + Integer.toHexString(m.subject.hashCode());
        sb.append("Content-Type: multipart/mixed; boundary=\"").append(b).append("\"\r\n\r\n");
        sb.append("--").append(b).append("\r\n").append(text);
        if (m.html != null) {
            sb.append("--").append(b).append("\r\nContent-Type: text/html; charset=utf-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n")
                .append(m.html).append("\r\n");
        }
        for (Mail.Att a : m.atts) {
            sb.append("--").append(b).append("\r\nContent-Type: ").append(a.type).append("; name=\"").append(a.name)
                .append("\"\r\nContent-Disposition: attachment; filename=\"").append(a.name)
                .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                .append(Base64.getMimeEncoder().encodeToString(a.data)).append("\r\n");
        }
        sb.append("--").append(b).append("--\r\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String encodeWord(String s) {
        for (int i = 0; i < s.length(); i++) {
            // If any character is above 126, the whole subject becomes one base64 encoded word,
            // however long. RFC 2047 limits each encoded word to 75 characters and splits longer
            // text into several words.
            if (s.charAt(i) > 126) return "=?utf-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
        }
        return s;
    }

    /** Removes the Bcc header from a raw message (delivered copies must not show it). */
    static byte[] withoutBcc(byte[] raw) {
        String s = new String(raw, StandardCharsets.ISO_8859_1);
        int end = s.indexOf("\r\n\r\n") >= 0 ? s.indexOf("\r\n\r\n") : Math.max(0, s.indexOf("\n\n"));
        String head = ("\n" + s.substring(0, end)).replaceAll("(?i)\nBcc:[^\n]*(\n[ \t][^\n]*)*", "").substring(1);
        return (head + s.substring(end)).getBytes(StandardCharsets.ISO_8859_1);
    }

    static String iso(long t) { return fmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", t); }

    static String compact(long t) { return fmt("yyyyMMdd'T'HHmmss'Z'", t); }

    private static String fmt(String p, long t) {
        SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }
}
