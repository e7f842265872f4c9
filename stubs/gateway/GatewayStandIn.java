/*
 * A stand-in for the CardPointe gateway, which can't be reached from here. It serves on localhost
 * only what CardConnectApiImpl calls, under /cardconnect/rest/, keeps its state in memory and
 * computes every answer from the request. It moves no money and is not the gateway.
 */
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GatewayStandIn {

    public static final String BASE = "/cardconnect/rest/";
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_USERNAME = "testing";
    public static final String DEFAULT_PASSWORD = "testing123";

    private static final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final String expectedAuthorization;
    private final Map<String, Transaction> transactions = new HashMap<>();
    // profileid -> acctid -> {account, expiry}
    private final Map<String, TreeMap<Integer, String[]>> profiles = new HashMap<>();
    private long lastId = 100000000000L;

    private static class Transaction {
        BigInteger amount;
        BigInteger refunded = BigInteger.ZERO;
        boolean captured;
        boolean voided;
    }

    private static class Declined extends Exception {
        Declined(String reason) {
            super(reason);
        }
    }

    public GatewayStandIn(int port, String username, String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.createContext(BASE, this::handle);
    }

    /**
     * Arguments: port (default 8089), username (default "testing"), password (default "testing123").
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        GatewayStandIn gateway = new GatewayStandIn(port,
                args.length > 1 ? args[1] : DEFAULT_USERNAME, args.length > 2 ? args[2] : DEFAULT_PASSWORD);
        gateway.start();
        System.out.println("Gateway stand-in serving http://localhost:" + gateway.getPort() + BASE);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode answer = mapper.createObjectNode();
        int status = 200;
        try {
            if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                throw new Declined("Unauthorized");
            }
            String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
            String call = exchange.getRequestMethod() + " " + path[0];
            if (path.length == 4 && (call.equals("GET profile") || call.equals("DELETE profile"))) {
                answer.put("merchid", path[3]);
                synchronized (this) {
                    readProfile(path[1], path[2], call.startsWith("DELETE"), answer);
                }
            } else if (path.length == 1) {
                JsonNode request = mapper.readTree(exchange.getRequestBody());
                answer.put("merchid", text(request, "merchid"));
                synchronized (this) {
                    switch (call) {
                        case "PUT auth" -> auth(request, answer);
                        case "PUT capture" -> capture(request, answer);
                        case "POST void" -> voidTransaction(request, answer);
                        case "POST refund" -> refund(request, answer);
                        case "POST profile" -> saveProfile(request, answer);
                        case "PUT profile" -> updateProfile(request, answer);
                        default -> status = 404;
                    }
                }
            } else {
                status = 404;
            }
            if (status == 404) {
                throw new Declined("No such service: " + call);
            }
            answer.put("respstat", "A");
            answer.put("resptext", "Approval");
        } catch (Declined declined) {
            answer.put("respstat", "C");
            answer.put("resptext", declined.getMessage());
        } catch (IOException | RuntimeException badRequest) {
            status = 400;
            answer.put("respstat", "C");
            answer.put("resptext", "Bad request: " + badRequest.getMessage());
        }
        byte[] body = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private void auth(JsonNode request, ObjectNode answer) throws Declined {
        BigInteger amount = amount(request);
        if (amount.signum() < 0) {
            throw new Declined("Invalid amount");
        }
        if (request.hasNonNull("profile")) {
            String[] ids = profileAndAccount(request);
            String[] card = storedAccount(ids[0], ids[1]);
            checkCard(card[0], card[1]);
            answer.put("profileid", ids[0]);
            answer.put("acctid", ids[1]);
        } else {
            checkCard(text(request, "account"), text(request, "expiry"));
        }
        Transaction transaction = new Transaction();
        transaction.amount = amount;
        transaction.captured = "y".equalsIgnoreCase(text(request, "capture"));
        answer.put("retref", store(transaction));
        // The authorization code here is six random digits; on the real CardPointe gateway it
        // comes from the card issuer.
        answer.put("authcode", String.format("%06d", random.nextInt(1_000_000)));
        answer.put("amount", amount.toString());
        // Any cvv2 of three or four digits is answered M here, whereas the real gateway relays the
        // issuer's verdict on whether the code matches the card.
        if (request.has("cvv2")) {
            answer.put("cvvresp", text(request, "cvv2").matches("\\d{3,4}") ? "M" : "N");
        }
        // avsresp here depends only on the shape of the postal code, whereas the real gateway
        // reports the issuer's comparison with the cardholder's address.
        if (request.has("postal")) {
            // Z: the postal code has the form of a ZIP code; N: it doesn't
            answer.put("avsresp", text(request, "postal").matches("\\d{5}(-?\\d{4})?") ? "Z" : "N");
        }
    }

    private void capture(JsonNode request, ObjectNode answer) throws Declined {
        Transaction transaction = transaction(request);
        BigInteger amount = request.has("amount") ? amount(request) : transaction.amount;
        if (amount.signum() < 0 || amount.compareTo(transaction.amount) > 0) {
            throw new Declined("Amount exceeds authorization");
        }
        transaction.amount = amount;
        transaction.captured = true;
        answer.put("retref", text(request, "retref"));
        answer.put("amount", amount.toString());
    }

    private void voidTransaction(JsonNode request, ObjectNode answer) throws Declined {
        Transaction transaction = transaction(request);
        transaction.voided = true;
        answer.put("retref", text(request, "retref"));
        answer.put("amount", transaction.amount.toString());
    }

    private void refund(JsonNode request, ObjectNode answer) throws Declined {
        BigInteger amount = amount(request);
        Transaction refund = new Transaction();
        refund.captured = true;
        if (request.hasNonNull("retref")) {
            Transaction original = transaction(request);
            if (!original.captured) {
                throw new Declined("Transaction not captured");
            }
            if (amount.signum() <= 0 || amount.compareTo(original.amount.subtract(original.refunded)) > 0) {
                throw new Declined("Amount exceeds what is left to refund");
            }
            original.refunded = original.refunded.add(amount);
            refund.amount = amount.negate();
        } else {
            checkCard(text(request, "account"), text(request, "expiry"));
            refund.amount = amount;
        }
        answer.put("retref", store(refund));
        answer.put("amount", amount.toString());
    }

    private void saveProfile(JsonNode request, ObjectNode answer) throws Declined {
        String account = text(request, "account");
        String expiry = text(request, "expiry");
        checkCard(account, expiry);
        String profileid;
        TreeMap<Integer, String[]> accounts;
        if (request.hasNonNull("profile")) {
            profileid = profileAndAccount(request)[0];
            accounts = profiles.get(profileid);
            if (accounts == null) {
                throw new Declined("Profile not found");
            }
        } else {
            profileid = String.valueOf(++lastId);
            accounts = new TreeMap<>();
            profiles.put(profileid, accounts);
        }
        int acctid = accounts.isEmpty() ? 1 : accounts.lastKey() + 1;
        accounts.put(acctid, new String[] {account, expiry});
        describe(profileid, acctid, accounts.get(acctid), answer);
    }

    private void updateProfile(JsonNode request, ObjectNode answer) throws Declined {
        String[] ids = profileAndAccount(request);
        String[] card = storedAccount(ids[0], ids[1]);
        String account = text(request, "account");
        String expiry = text(request, "expiry");
        checkCard(account, expiry);
        card[0] = account;
        card[1] = expiry;
        describe(ids[0], Integer.parseInt(ids[1]), card, answer);
    }

    /**
     * The request's profile, "customer/account" or "customer" for account 1, as {profileid, acctid}.
     */
    private static String[] profileAndAccount(JsonNode request) {
        String[] ids = text(request, "profile").split("/", 2);
        return new String[] {ids[0], ids.length > 1 ? ids[1] : "1"};
    }

    /**
     * With no acctid, the first account is read, and a delete removes the whole profile.
     */
    private void readProfile(String profileid, String acctid, boolean delete, ObjectNode answer) throws Declined {
        TreeMap<Integer, String[]> accounts = profiles.get(profileid);
        boolean wholeProfile = acctid.isEmpty() && accounts != null && !accounts.isEmpty();
        if (wholeProfile) {
            acctid = String.valueOf(accounts.firstKey());
        }
        String[] card = storedAccount(profileid, acctid);
        if (delete && wholeProfile) {
            profiles.remove(profileid);
        } else if (delete) {
            accounts.remove(Integer.parseInt(acctid));
        }
        describe(profileid, Integer.parseInt(acctid), card, answer);
    }

    private static void describe(String profileid, int acctid, String[] card, ObjectNode answer) {
        answer.put("profileid", profileid);
        answer.put("acctid", String.valueOf(acctid));
        answer.put("account", "*".repeat(card[0].length() - 4) + card[0].substring(card[0].length() - 4));
        answer.put("expiry", card[1]);
    }

    private String[] storedAccount(String profileid, String acctid) throws Declined {
        TreeMap<Integer, String[]> accounts = profiles.get(profileid);
        String[] card = accounts == null || !acctid.matches("\\d{1,9}") ? null
                : accounts.get(Integer.parseInt(acctid));
        if (card == null) {
            throw new Declined("Profile not found");
        }
        return card;
    }

    private Transaction transaction(JsonNode request) throws Declined {
        Transaction transaction = transactions.get(text(request, "retref"));
        if (transaction == null) {
            throw new Declined("Txn not found");
        }
        if (transaction.voided) {
            throw new Declined("Txn voided");
        }
        return transaction;
    }

    private String store(Transaction transaction) {
        String retref = String.valueOf(++lastId);
        transactions.put(retref, transaction);
        return retref;
    }

    private static BigInteger amount(JsonNode request) throws Declined {
        String amount = text(request, "amount");
        if (!amount.matches("-?\\d+")) {
            throw new Declined("Invalid amount");
        }
        return new BigInteger(amount);
    }

    /**
     * Approval here rests only on the number's length, its Luhn digit and an unexpired date. The
     * real gateway sends authorizations on to the card networks, so a well-formed card can still
     * be declined there.
     */
    private static void checkCard(String account, String expiry) throws Declined {
        if (!account.matches("\\d{12,19}") || !passesLuhn(account)) {
            throw new Declined("Invalid card");
        }
        if (!expiry.matches("(0[1-9]|1[0-2])\\d{2}")) {
            throw new Declined("Invalid expiry");
        }
        YearMonth expires = YearMonth.of(2000 + Integer.parseInt(expiry.substring(2)),
                Integer.parseInt(expiry.substring(0, 2)));
        if (expires.isBefore(YearMonth.now())) {
            throw new Declined("Card expired");
        }
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String text(JsonNode request, String field) {
        JsonNode value = request.get(field);
        return value == null || value.isNull() ? "" : value.asText();
    }
}
