// Not a stand-in itself: draws the media that the backend and panel stand-ins serve, on request and
// from their data. Images are PNG or JPEG in two colours ("gradient" or "blocks", the blocks laid out
// from the name); streams are an MPEG transport stream holding silent MPEG-1 Layer III audio
// (32 kHz mono, 32 kbit/s), a few kilobytes a second: a short one for movies and episodes, an hour
// long and served as it plays for live channels.
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GradientPaint;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import javax.imageio.ImageIO;

final class Media {
    static void sendImage(HttpExchange x, String name, int w, int h, String c1, String c2, String pattern) throws IOException {
        boolean jpg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        Stubs.send(x, 200, jpg ? "image/jpeg" : "image/png", draw(name, w, h, c1, c2, pattern));
    }

    /** The image's bytes (JPEG for a name ending .jpg or .jpeg, else PNG). */
    static byte[] draw(String name, int w, int h, String c1, String c2, String pattern) throws IOException {
        boolean jpg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color a = Color.decode(c1), b = Color.decode(c2);
        if (pattern.equals("blocks")) {
            g.setColor(b);
            g.fillRect(0, 0, w, h);
            g.setColor(a);
            Random r = new Random(name.hashCode());
            int n = 12, cw = w / n, ch = h / n;
            for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) if (r.nextBoolean()) g.fillRect(i * cw, j * ch, cw, ch);
        } else {
            g.setPaint(new GradientPaint(0, 0, a, 0, h, b));
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, jpg ? "jpg" : "png", out);
        return out.toByteArray();
    }

    /** Sends a body, or the byte range that a "Range: bytes=a-b" header asks for. */
    static void sendRange(HttpExchange x, String type, byte[] body) throws IOException {
        String range = x.getRequestHeaders().getFirst("Range");
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] ab = range.substring(6).split("-", -1);
            int from = ab[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(ab[1])) : Integer.parseInt(ab[0]);
            int to = ab[0].isEmpty() || ab[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(ab[1]));
            if (from >= body.length || from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                Stubs.send(x, 416, type, new byte[0]);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            body = Arrays.copyOfRange(body, from, to + 1);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(206, "HEAD".equals(x.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(x.getRequestMethod())) x.getResponseBody().write(body);
            return;
        }
        Stubs.send(x, 200, type, body);
    }

    // Transport stream: PAT, PMT (one MPEG-1 audio stream on PID 0x100, which also carries the PCR),
    // then PES packets of 10 silent frames each.
    static final int PMT_PID = 0x1000, AUDIO_PID = 0x100, FRAME = 144, TICKS_PER_FRAME = 1152 * 90000 / 32000;

    static byte[] ts(int seconds) {
        return ts(seconds * 32000 / 1152, new int[0x2000], new long[] {126000});
    }

    /**
     * A live channel: an hour of transport stream in units of PAT, PMT and ten audio frames (0.36 s,
     * always ten packets), made on request. A plain request gets it as it plays: its first 60 units
     * (112,800 bytes, which a player reads at once for the first timestamp) at once, then each unit when
     * it is due, until the client hangs up. A ranged request (the player's look at the stream's end for
     * its length) gets its bytes at once.
     */
    static final int LIVE_UNIT = 10 * 188, LIVE_UNITS = 10_000, LIVE_BURST = 60;

    static void sendLive(HttpExchange x, String type) throws IOException {
        long length = (long) LIVE_UNIT * LIVE_UNITS, from = 0, to = length - 1;
        String range = x.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.matches("bytes=\\d+-\\d*");
        if (ranged) {
            String[] ab = range.substring(6).split("-", -1);
            from = Long.parseLong(ab[0]);
            if (!ab[1].isEmpty()) to = Math.min(to, Long.parseLong(ab[1]));
            if (from > to) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + length);
                Stubs.send(x, 416, type, new byte[0]);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(x.getRequestMethod());
        x.sendResponseHeaders(ranged ? 206 : 200, head ? -1 : to - from + 1);
        if (head) return;
        long start = System.currentTimeMillis();
        OutputStream out = x.getResponseBody();
        try {
            for (int k = (int) (from / LIVE_UNIT); (long) k * LIVE_UNIT <= to; k++) {
                long wait = start + (k - LIVE_BURST) * 360L - System.currentTimeMillis();
                if (!ranged && wait > 0) {
                    out.flush();
                    Thread.sleep(wait);
                }
                int[] cc = new int[0x2000];
                cc[0] = k;
                cc[PMT_PID] = k;
                cc[AUDIO_PID] = 8 * k;
                byte[] unit = ts(10, cc, new long[] {126000 + (long) k * 10 * TICKS_PER_FRAME});
                long at = (long) k * LIVE_UNIT;
                int a = (int) Math.max(0, from - at), b = (int) Math.min(LIVE_UNIT, to - at + 1);
                out.write(unit, a, b - a);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the player or the recording closed the connection
        }
        x.close();
    }

    /** PAT, PMT and the given number of audio frames, continuing the counters in cc and the timestamp in pts[0]. */
    static byte[] ts(int frames, int[] cc, long[] pts0) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        psi(out, cc, 0, 0x00, 1, new byte[] {0x00, 0x01, (byte) 0xF0, 0x00});
        psi(out, cc, PMT_PID, 0x02, 1, new byte[] {(byte) 0xE1, 0x00, (byte) 0xF0, 0x00, 0x03, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00});
        byte[] frame = new byte[FRAME];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = 0x18; frame[3] = (byte) 0xC0;
        long pts = pts0[0];
        for (int f = 0; f < frames; f += 10) {
            int n = Math.min(10, frames - f);
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            int len = 3 + 5 + n * FRAME;
            pes.writeBytes(new byte[] {0, 0, 1, (byte) 0xC0, (byte) (len >> 8), (byte) len, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (0x01 | ((pts >> 14) & 0xFE)), (byte) (pts >> 7), (byte) (0x01 | ((pts << 1) & 0xFE))});
            for (int i = 0; i < n; i++) pes.writeBytes(frame);
            long pcr = pts - 9000;
            byte[] pcrField = {0x50, (byte) (pcr >> 25), (byte) (pcr >> 17), (byte) (pcr >> 9), (byte) (pcr >> 1), (byte) (((pcr & 1) << 7) | 0x7E), 0};
            payload(out, cc, AUDIO_PID, pes.toByteArray(), pcrField);
            pts += (long) n * TICKS_PER_FRAME;
        }
        pts0[0] = pts;
        return out.toByteArray();
    }

    private static void psi(ByteArrayOutputStream out, int[] cc, int pid, int table, int id, byte[] body) {
        int len = 5 + body.length + 4;
        byte[] s = new byte[3 + len];
        s[0] = (byte) table; s[1] = (byte) (0xB0 | (len >> 8)); s[2] = (byte) len;
        s[3] = (byte) (id >> 8); s[4] = (byte) id; s[5] = (byte) 0xC1; s[6] = 0; s[7] = 0;
        System.arraycopy(body, 0, s, 8, body.length);
        int crc = crc(s, s.length - 4);
        for (int i = 0; i < 4; i++) s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        byte[] p = new byte[1 + s.length];
        System.arraycopy(s, 0, p, 1, s.length);
        payload(out, cc, pid, p, null);
    }

    /** Splits a payload into 188-byte packets; the first carries the given adaptation field, the last is stuffed. */
    private static void payload(ByteArrayOutputStream out, int[] cc, int pid, byte[] data, byte[] adaptation) {
        int pos = 0;
        boolean first = true;
        while (pos < data.length) {
            byte[] af = first ? adaptation : null;
            int room = 184 - (af == null ? 0 : 1 + af.length);
            int n = Math.min(room, data.length - pos);
            if (n < room) {
                int afLen = 183 - n;
                byte[] stuffed = new byte[afLen];
                Arrays.fill(stuffed, (byte) 0xFF);
                if (afLen > 0) stuffed[0] = 0;
                if (af != null) System.arraycopy(af, 0, stuffed, 0, af.length);
                af = stuffed;
            }
            out.write(0x47);
            out.write((first ? 0x40 : 0) | (pid >> 8));
            out.write(pid & 0xFF);
            out.write((af == null ? 0x10 : 0x30) | (cc[pid]++ & 0x0F));
            if (af != null) { out.write(af.length); out.writeBytes(af); }
            out.write(data, pos, n);
            pos += n;
            first = false;
        }
    }

    private static int crc(byte[] b, int len) {
        int c = 0xFFFFFFFF;
        for (int i = 0; i < len; i++) {
            c ^= (b[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) c = c < 0 ? (c << 1) ^ 0x04C11DB7 : c << 1;
        }
        return c;
    }
}
