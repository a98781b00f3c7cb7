// Stand-in for the card server (check_serial_CD.php, check_Pass_CD.php, fc_process_CD.php and the
// advert GIFs), which can't be had here. It loads its terminals and cards from terminals.txt beside
// this file, keeps their state in memory, and answers MainActivity's form POSTs with JSON computed
// from each request. Start: mvn -q test-compile exec:java -Dexec.mainClass=cardserver.CardServer
package cardserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Terminals and cards live only in the two maps, so every answer reflects earlier requests until
 * load() resets them. A terminal first links with its link key (isUser 0) and learns its serial
 * and encryption key. Every later request must carry serial_id and chk, the SHA-256 of serial plus
 * key. Card ids, UIDs, passwords and PINs travel AES-encrypted with that key. The three request
 * methods and load() all run while holding this object's lock, so a reload never interleaves with
 * a request.
 */
public class CardServer {
    /**
     * Relative to the working directory unless fc.stubs is set; terminals.txt and the GIFs are
     * read from here.
     */
    public static final Path DIR = Path.of(System.getProperty("fc.stubs", "stubs"), "server", "cardserver");

    /**
     * linked starts true and is switched only by checkSerial; an unlinked terminal is unknown to
     * every request until it links again by key.
     */
    static class Terminal {
        String serial, linkKey, encKey, password, currency, user, name;
        boolean active, linked = true;
        int cashOpt, devMode;
        String defPrice;
    }

    /**
     * Empty uid, pin or appCheck (written "-" in the file) disable that kind of match or check;
     * isLock 2 or a non-empty status blocks sales.
     */
    static class Card {
        String id, uid, pin, appCheck, status;
        double balance;
        int isLock;
    }

    /**
     * Index 0 is English, index 1 Bulgarian, chosen per request by text().
     */
    private static final Map<String, String[]> TEXTS = Map.of(
            "wrong_key", new String[]{"Unknown link key", "Непознат ключ"},
            "unknown_terminal", new String[]{"Unknown terminal", "Непознат терминал"},
            "wrong_password", new String[]{"Wrong password", "Грешна парола"},
            "unknown_card", new String[]{"Unknown card", "Непозната карта"},
            "card_refused", new String[]{"The card does not match", "Картата не съвпада"},
            "wrong_pin", new String[]{"Wrong PIN", "Грешен ПИН"},
            "no_funds", new String[]{"The balance is too low", "Недостатъчен баланс"},
            "bad_amount", new String[]{"Invalid amount", "Невалидна сума"});

    /**
     * Insertion order follows the file, so the link-key search in checkSerial picks the first
     * terminal listed with that key; a repeated serial or card id keeps only the last line.
     */
    private final Map<String, Terminal> terminals = new LinkedHashMap<>();
    private final Map<String, Card> cards = new LinkedHashMap<>();
    private HttpServer http;

    /** (Re)loads terminals and cards from the data file, dropping all changes made since. */
    public synchronized void load() throws IOException {
        terminals.clear();
        cards.clear();
        for (String line : Files.readAllLines(DIR.resolve("terminals.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // The split limit lets the last field keep its spaces: a terminal name (f[11]) or a
            // card status (f[7]); "card C1 - 5.00 - 0 - Card blocked" gives status "Card blocked".
            // Any line not starting with "terminal" is read as a card.
            String[] f = line.trim().split(" +", line.startsWith("terminal") ? 12 : 8);
            if (f[0].equals("terminal")) {
                Terminal t = new Terminal();
                t.serial = f[1]; t.linkKey = f[2]; t.encKey = f[3]; t.password = f[4];
                t.active = f[5].equals("1"); t.cashOpt = Integer.parseInt(f[6]);
                t.devMode = Integer.parseInt(f[7]); t.defPrice = f[8]; t.currency = f[9];
                t.user = f[10]; t.name = f[11];
                terminals.put(t.serial, t);
            } else {
                Card c = new Card();
                c.id = f[1]; c.uid = none(f[2]); c.balance = Double.parseDouble(f[3]); c.pin = none(f[4]);
                c.isLock = Integer.parseInt(f[5]); c.appCheck = none(f[6]); c.status = f.length > 7 ? f[7] : "";
                cards.put(c.id, c);
            }
        }
    }

    /**
     * "-" marks an empty field in the data file.
     */
    private static String none(String field) {
        return field.equals("-") ? "" : field;
    }

    /**
     * Port 0 picks a free port, and the port actually bound is returned; data is loaded before the
     * server accepts requests, and only the loopback address is bound.
     */
    public int start(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/app/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    /**
     * Valid only after start().
     */
    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/app/uploads/")) {
                // Slashes are removed so the name always resolves to a file directly in DIR:
                // "uploads/a/b.gif" reads "ab.gif".
                Path gif = DIR.resolve(path.substring("/app/uploads/".length()).replace("/", ""));
                type = "image/gif";
                if (Files.isRegularFile(gif)) {
                    body = Files.readAllBytes(gif);
                } else {
                    code = 404;
                    body = new byte[0];
                }
            } else {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String answer;
                // Shares the lock with load(), so a test's reset cannot run halfway through a
                // request.
                synchronized (this) {
                    switch (path) {
                        case "/app/check_serial_CD.php": answer = checkSerial(form); break;
                        case "/app/check_Pass_CD.php": answer = checkPass(form); break;
                        case "/app/fc_process_CD.php": answer = process(form); break;
                        // An unknown path gets 404 with an empty body.
                        default: code = 404; answer = "";
                    }
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure, such as an unparsable sum, bad base64 or a wrong key length, becomes a
            // 500 whose body is the exception text.
            code = 500;
            body = ("ERR " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer no body follows; 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Pairs without '=' or with an empty name are dropped, and a repeated name keeps its last
     * value: "a=1&b&=2&a=3" gives {a=3}.
     */
    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    /**
     * Only "bg" selects Bulgarian; a missing or other app_lang gives English.
     */
    private static String text(Map<String, String> form, String key) {
        return TEXTS.get(key)["bg".equals(form.get("app_lang")) ? 1 : 0];
    }

    /** The terminal a request names, when it is linked and its chk is right; else null. */
    private Terminal terminal(Map<String, String> form) throws Exception {
        Terminal t = terminals.get(form.getOrDefault("serial_id", ""));
        if (t == null || !t.linked) return null;
        return sha256(t.serial + t.encKey).equals(form.get("chk")) ? t : null;
    }

    private String checkSerial(Map<String, String> form) throws Exception {
        JSONObject answer = new JSONObject();
        if ("0".equals(form.get("isUser"))) {
            String key = form.getOrDefault("serial_id", "");
            Terminal t = terminals.values().stream().filter(x -> x.linkKey.equals(key)).findFirst().orElse(null);
            if (t == null) {
                return answer.put("okKey", 0).put("error", text(form, "wrong_key")).toString();
            }
            // Linking by key also re-enables a terminal unlinked earlier.
            t.linked = true;
            return answer.put("okKey", 1).put("serial_id", t.serial).put("enc_key", t.encKey).put("error", "").toString();
        }
        Terminal t = terminal(form);
        if (t == null) return answer.put("active", 0).put("error", text(form, "unknown_terminal")).toString();
        // Unlinking answers like an unknown terminal, and from then on terminal() returns null for
        // it.
        if ("1".equals(form.get("unLink"))) {
            t.linked = false;
            return answer.put("active", 0).put("error", text(form, "unknown_terminal")).toString();
        }
        return answer.put("serial_id", t.serial).put("enc_key", t.encKey).put("user", t.user)
                .put("active", t.active ? 1 : 0).put("name", t.name).put("error", "")
                .put("sys_cur", t.currency).put("dev_mode", t.devMode).put("lock_dev", 0)
                .put("cash_opt", t.cashOpt).put("def_price", t.defPrice).toString();
    }

    private String checkPass(Map<String, String> form) throws Exception {
        Terminal t = terminal(form);
        if (t == null) return new JSONObject().put("okPass", 0).put("error", text(form, "unknown_terminal")).toString();
        // Without PASS the stored password is compared with "".
        String pass = form.containsKey("PASS") ? decrypt(form.get("PASS"), t.encKey) : "";
        boolean ok = t.password.equals(pass);
        return new JSONObject().put("okPass", ok ? 1 : 0).put("error", ok ? "" : text(form, "wrong_password")).toString();
    }

    private String process(Map<String, String> form) throws Exception {
        Terminal t = terminal(form);
        if (t == null) return "ERR: " + text(form, "unknown_terminal");
        // A missing card_id or UID decrypts to "".
        String id = decrypt(form.getOrDefault("card_id", ""), t.encKey);
        String uid = decrypt(form.getOrDefault("UID", ""), t.encKey);
        Card c = cards.get(id);
        // max_price is always "1000.00" and sale_ok stays 0 unless a sale goes through below.
        JSONObject answer = new JSONObject().put("active", t.active ? 1 : 0).put("sale_ok", 0).put("max_price", "1000.00");
        if (c == null) return answer.put("card_id", "").put("status", text(form, "unknown_card")).toString();
        String appCheck = form.get("app_chk");
        // With app_chk present, the UID is ignored and the card must have a non-empty app check
        // equal to it; without it, the card's non-empty UID must equal the decrypted UID, so a
        // card stored without a UID matches only by app check.
        boolean byApp = appCheck != null && !c.appCheck.isEmpty() && c.appCheck.equals(appCheck);
        boolean matches = appCheck != null ? byApp : !c.uid.isEmpty() && c.uid.equals(uid);
        // encrypt() uses a fresh IV, so the echoed card_id differs on every answer.
        answer.put("card_id", encrypt(c.id, t.encKey)).put("isLock", c.isLock).put("isPIN", c.pin.isEmpty() ? 0 : 1);
        String status = !matches ? text(form, "card_refused") : c.status;
        // Without sum_sale, or for a refused, status-bearing, isLock 2 card or an inactive
        // terminal, only the balance and status are reported.
        if (status.isEmpty() && c.isLock != 2 && t.active && form.containsKey("sum_sale")) {
            double sum = Double.parseDouble(form.get("sum_sale"));
            boolean topUp = "1".equals(form.get("type"));
            String pin = form.containsKey("PIN") ? decrypt(form.get("PIN"), t.encKey) : "";
            // !(sum > 0) also rejects NaN. Top-ups (type "1") skip the PIN and funds checks, and
            // app-check matches skip the PIN; the funds check allows half a cent, so 10.004 passes
            // on a balance of 10.00.
            if (!(sum > 0)) status = text(form, "bad_amount");
            else if (!topUp && !byApp && !c.pin.isEmpty() && !c.pin.equals(pin)) status = text(form, "wrong_pin");
            else if (!topUp && c.balance < sum - 0.005) status = text(form, "no_funds");
            else {
                // Rounds to cents: 10.00 minus 3.333 gives 6.667, then 667, then 6.67.
                c.balance = Math.round((c.balance + (topUp ? sum : -sum)) * 100) / 100.0;
                answer.put("sale_ok", 1);
            }
        }
        // Locale.US keeps the decimal point a dot whatever the default locale.
        return answer.put("balance", String.format(Locale.US, "%.2f", c.balance)).put("status", status).toString();
    }

    /**
     * 64 lowercase hex digits.
     */
    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The app URL-encodes each encrypted value before Volley form-encodes it again. */
    static String decrypt(String value, String key) throws Exception {
        // The value is the base64 of a 16-byte IV followed by the ciphertext. It is URL-decoded
        // once more here because form() has already removed one layer. The key's UTF-8 bytes must
        // be 16, 24 or 32 long, and data shorter than 16 bytes throws.
        if (value.isEmpty()) return "";
        byte[] data = Base64.getMimeDecoder().decode(URLDecoder.decode(value, StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOf(data, 16)));
        return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
    }

    /**
     * Same layout as decrypt(): a random 16-byte IV before the ciphertext, then standard Base64
     * with no URL encoding.
     */
    static String encrypt(String value, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, all, iv.length, data.length);
        return Base64.getEncoder().encodeToString(all);
    }

    public static void main(String[] args) throws Exception {
        // Without fc.port it listens on 8443, plain HTTP.
        int port = new CardServer().start(Integer.parseInt(System.getProperty("fc.port", "8443")));
        System.out.println("card server stand-in on http://127.0.0.1:" + port);
    }
}
