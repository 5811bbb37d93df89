/*
 * Groups stateless static helpers used across the app. webget is the one that shares state with
 * its caller: the cookie StringBuffer goes out with each request and is overwritten with whatever
 * the response sets, so reusing one buffer carries a session across calls. The parse helpers turn
 * bad input into 0 or an empty result instead of throwing. The file helpers use the app's folder
 * from OpenFileDialog.
 */
package example.lan.myapplication;

import android.app.ActivityManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: web requests with a shared cookie buffer, regular expressions, number parsing,
 * token sets, the saved-password encoding, text file charsets and app state.
 */
public class jvfunction {

    // GET when postdata is empty, else a form POST. Returns the body, or null on failure.
    public static byte[] webget(String url, String postdata, StringBuffer cookies, int timeoutSeconds) {
        HttpURLConnection conn = null;
        // Spaces and non-ASCII text in the URL go out percent-encoded as UTF-8.
        StringBuilder safeurl = new StringBuilder();
        // Java bytes are signed, so every byte of a multi-byte UTF-8 character is negative and
        // passes this test, along with control characters and space. For example, "a é" goes out
        // as "a%20%C3%A9". Other characters such as '?' or '&' pass through unchanged.
        for (byte b : url.getBytes(StandardCharsets.UTF_8))
            safeurl.append(b <= ' ' ? String.format("%%%02X", b & 0xFF) : String.valueOf((char) b));
        try {
            conn = (HttpURLConnection) new URL(safeurl.toString()).openConnection();
            // Both timeouts are in milliseconds, and a timeoutSeconds of 0 means no timeout at
            // all.
            conn.setConnectTimeout(timeoutSeconds * 1000);
            conn.setReadTimeout(timeoutSeconds * 1000);
            if (cookies.length() > 0)
                conn.setRequestProperty("Cookie", cookies.toString());
            // A null or empty postdata leaves the request a GET.
            if (postdata != null && postdata.length() > 0) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(postdata.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // From status 400 up, the error stream holds the body, so an error page comes back as
            // bytes rather than null. Null comes only from an exception.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0)
                    body.write(buf, 0, n);
                in.close();
            }
            // Only the name=value part before the first ';' of each Set-Cookie is kept. For
            // example, "sid=1; Path=/" and "u=2" give "sid=1;u=2;".
            StringBuilder newcookies = new StringBuilder();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String value : header.getValue())
                        newcookies.append(value.split(";", 2)[0].trim()).append(';');
                }
            }
            // When the response sets no cookies, the old ones stay. When it sets any, they replace
            // the whole old set rather than merge with it.
            if (newcookies.length() > 0)
                cookies.replace(0, cookies.length(), newcookies.toString());
            return body.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Puts the first match of the whole pattern into rtmatch, replacing its content, and returns
     * true. A null source or no match returns false and leaves rtmatch as it was.
     */
    public static boolean GetFirstRegMatch(String source, String regex, StringBuilder rtmatch, boolean ignoreCase) {
        if (source == null)
            return false;
        Matcher m = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(source);
        if (!m.find())
            return false;
        rtmatch.replace(0, rtmatch.length(), m.group());
        return true;
    }

    /**
     * Returns every non-overlapping match in order, case-sensitive. A null source gives an empty
     * list, never null.
     */
    public static ArrayList<String> GetRegEX(String source, String regex) {
        ArrayList<String> list = new ArrayList<String>();
        if (source == null)
            return list;
        Matcher m = Pattern.compile(regex).matcher(source);
        while (m.find())
            list.add(m.group());
        return list;
    }

    // Strips one token from the left or right end; says whether it did.
    public static boolean TrimLeftOrRight(StringBuilder str, String token, boolean left) {
        if (token.length() == 0 || str.length() < token.length())
            return false;
        // indexOf is 0 only when the token starts the text. For example, "abcab" trimmed of "ab"
        // from the left gives "cab".
        if (left && str.indexOf(token) == 0) {
            str.delete(0, token.length());
            return true;
        }
        // From the right, "abcab" trimmed of "ab" gives "abc". The length check above means the
        // end index is never negative, so a lastIndexOf of -1 never matches.
        if (!left && str.lastIndexOf(token) == str.length() - token.length()) {
            str.delete(str.length() - token.length(), str.length());
            return true;
        }
        return false;
    }

    /**
     * Null, blank, non-numeric or out-of-range text all give 0, so 0 cannot tell a parsed zero
     * from a failure.
     */
    public static long str2Long(String str) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int str2Int(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Tokens that are not numbers all become 0 and merge. For example, "1, 2, x" split on ","
     * gives {1, 2, 0}.
     */
    public static Set<Long> getmytokenLong(String str, String regex) {
        Set<Long> set = new HashSet<Long>();
        for (String s : getmytokenStr(str, regex))
            set.add(str2Long(s));
        return set;
    }

    /**
     * Splits on the regex, trims each piece and drops blank ones. Duplicates merge, and the
     * HashSet keeps no order.
     */
    public static Set<String> getmytokenStr(String str, String regex) {
        Set<String> set = new HashSet<String>();
        if (str == null)
            return set;
        for (String s : str.split(regex)) {
            if (s.trim().length() > 0)
                set.add(s.trim());
        }
        return set;
    }

    // Saved passwords are kept as hex of their UTF-8 bytes mixed with a key, so they hold no ';' or '='.
    public static void Reversible_encode(StringBuilder str, boolean encode) {
        // Each UTF-8 byte is XORed with the key and written as two lowercase hex digits; decoding
        // reverses each step. For example, "a" is byte 0x61, and 0x61 ^ 0x5A = 0x3b, so it encodes
        // to "3b".
        final int key = 0x5A;
        StringBuilder out = new StringBuilder();
        if (encode) {
            for (byte b : str.toString().getBytes(StandardCharsets.UTF_8))
                out.append(String.format("%02x", (b ^ key) & 0xFF));
        } else {
            // Decoding reads pairs of hex digits. An odd last digit is dropped, and a non-hex pair
            // throws NumberFormatException.
            byte[] bytes = new byte[str.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) (Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16) ^ key);
            out.append(new String(bytes, StandardCharsets.UTF_8));
        }
        str.replace(0, str.length(), out.toString());
    }

    // Charset of a text file: by its byte order mark, else UTF-8 when it decodes as such, else GBK.
    public static String codeString(String filename) throws Exception {
        // The whole file is read into memory before any check is made.
        FileInputStream in = new FileInputStream(filename);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            data.write(buf, 0, n);
        in.close();
        byte[] b = data.toByteArray();
        // Byte order marks decide first: FF FE gives UTF-16LE and FE FF gives UTF-16BE.
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
            return "UTF-16LE";
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
            return "UTF-16BE";
        try {
            // A fresh decoder reports malformed input by throwing, so any invalid byte sequence
            // falls through to GBK. An empty file, or one with a UTF-8 byte order mark, decodes
            // cleanly and gives UTF-8.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            return "GBK";
        }
    }

    /**
     * Returns true only when a running process has exactly this package name and is in the
     * foreground. A null process list counts as not showing.
     */
    public static boolean isApplicationShowing(String packageName, Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.processName.equals(packageName)
                    && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    public static String getVersionName(Context context) {
        try {
            // Any lookup failure gives an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void DebugLogRecord(String line) {
        try {
            // Appends one line to log.txt in the app's folder. If the folder does not exist the
            // write fails, the trace is printed and nothing is thrown.
            FileWriter w = new FileWriter(OpenFileDialog.selfrootpath + "log.txt", true);
            w.write(line + "\n");
            w.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
