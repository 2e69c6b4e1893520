// Stand-in for the PIN recovery backend (https://api.backend.example), which can't be had here.
// Serves POST /api/v1/auth/request-pin-otp and /api/v1/auth/verify-pin-otp on 127.0.0.1 for the app's
// SecurityOverlay. Accounts come from a data file; a mail server is not used: each mailed code is
// appended to a mailbox file and printed.
//
//   java stubs/PinOtpBackend.java [port=8787] [accounts=stubs/accounts.txt] [mailbox=target/pin-otp-mailbox.txt]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves two POST endpoints on the loopback address, and handle is synchronized, so requests touch
 * the shared maps one at a time. A request call finds the account by licence key or e-mail, stores
 * a random six-digit code for that e-mail with a ten-minute expiry, appends the mail to the
 * mailbox file and prints it, then returns a masked e-mail. A verify call succeeds only for that
 * e-mail's unexpired matching code, which it then removes. Unknown accounts get 404, wrong or
 * expired codes 400, and other methods 405.
 */
public class PinOtpBackend {
    static final long CODE_LIFETIME_MILLIS = 10 * 60 * 1000;
    static final Map<String, String> emailByKey = new HashMap<>();
    static final Map<String, String[]> codeByEmail = new HashMap<>(); // e-mail -> {code, expiry millis}
    static final SecureRandom random = new SecureRandom();
    static Path mailbox;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path accounts = Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt");
        mailbox = Path.of(args.length > 2 ? args[2] : "target/pin-otp-mailbox.txt");
        for (String line : Files.readAllLines(accounts)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !fields[0].startsWith("#")) emailByKey.put(fields[0].toUpperCase(), fields[1].toLowerCase());
        }
        if (mailbox.getParent() != null) Files.createDirectories(mailbox.getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/auth/request-pin-otp", exchange -> handle(exchange, false));
        server.createContext("/api/v1/auth/verify-pin-otp", exchange -> handle(exchange, true));
        server.start();
        System.out.println("PIN OTP backend stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " (" + emailByKey.size() + " accounts, mailbox " + mailbox + ")");
    }

    static synchronized void handle(HttpExchange exchange, boolean verify) throws IOException {
        try (exchange) {
            if (!exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 405, "{\"success\":false,\"message\":\"Método no permitido.\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String email = findAccount(field(body, "identifier"));
            if (email == null) {
                reply(exchange, 404, "{\"success\":false,\"message\":\"No hay ninguna cuenta registrada con ese License Key o correo.\"}");
            } else if (verify) {
                String[] live = codeByEmail.get(email);
                if (live == null || System.currentTimeMillis() > Long.parseLong(live[1]) || !live[0].equals(field(body, "otp"))) {
                    reply(exchange, 400, "{\"success\":false,\"message\":\"El código OTP es incorrecto o ha expirado.\"}");
                } else {
                    codeByEmail.remove(email);
                    reply(exchange, 200, "{\"success\":true,\"message\":\"Identidad verificada.\"}");
                }
            } else {
                String code = String.format("%06d", random.nextInt(1_000_000));
                codeByEmail.put(email, new String[] {code, String.valueOf(System.currentTimeMillis() + CODE_LIFETIME_MILLIS)});
                sendMail(email, code);
                reply(exchange, 200, "{\"success\":true,\"masked_email\":\"" + mask(email) + "\"}");
            }
        }
    }

    /** The e-mail of the account whose licence key or e-mail is {@code identifier}, or null. */
    static String findAccount(String identifier) {
        if (identifier == null) return null;
        String id = identifier.trim();
        String email = emailByKey.get(id.toUpperCase());
        return email != null || !emailByKey.containsValue(id.toLowerCase()) ? email : id.toLowerCase();
    }

    /** The string value of {@code name} in a flat JSON object, unescaped, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder value = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : switch (e) { case "n" -> "\n"; case "t" -> "\t"; case "r" -> "\r"; default -> e; };
            escape.appendReplacement(value, Matcher.quoteReplacement(c));
        }
        return escape.appendTail(value).toString();
    }

    /** ana.ruiz@example.com -> an***@example.com */
    static String mask(String email) {
        int at = email.indexOf('@');
        return email.substring(0, Math.min(2, Math.max(1, at - 1))) + "***" + email.substring(at);
    }

    static void sendMail(String to, String code) throws IOException {
        String mail = "To: " + to + "\nSubject: Código para restablecer tu PIN\n"
                + "Tu código de verificación es " + code + ". Vence en 10 minutos y sirve una sola vez.\n\n";
        Files.writeString(mailbox, mail, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.print(mail);
        System.out.flush();
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
