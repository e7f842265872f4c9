/*
 * Exercises CardConnectApiImpl end to end against one GatewayStandIn server, which is started on a
 * free loopback port before the tests run and serves them all. The tests make real calls through
 * the API and check the JSON answers, so they depend on how GatewayStandIn computes them. Retrefs
 * and profile ids come from one growing counter, profile accounts are numbered from 1, and only
 * captured transactions can be refunded. Declines and HTTP errors are expected to come out of the
 * API as RuntimeException. Each test makes its own transactions and profiles, so the server's
 * shared in-memory state never ties one test to another.
 */
package com.nortetix.commerce.gateway.cardconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import gateway.GatewayStandIn;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardConnectApiImplTest {

    static final String USER = "user";
    static final String PASS = "pass";
    static final String MERCHANT = "496160873888";
    static final String CARD = "4111111111111111";
    static final String OTHER_CARD = "4788250000121443";
    /**
     * Two years ahead and formatted as MMyy, so it fits GatewayStandIn's month-and-year pattern
     * and passes its expiry check whenever the tests run.
     */
    static final String EXPIRY = YearMonth.now().plusYears(2).format(DateTimeFormatter.ofPattern("MMyy"));
    static final BigInteger AMOUNT = BigInteger.valueOf(1999);

    /**
     * Static, so one server and its in-memory transactions and profiles serve every test in the
     * class.
     */
    static GatewayStandIn gateway;
    static String baseUrl;
    final CardConnectApiImpl api = new CardConnectApiImpl();

    @BeforeAll
    static void startGateway() throws IOException {
        // Port 0 lets the OS pick a free port, and getPort reports the one actually bound for
        // baseUrl.
        gateway = new GatewayStandIn(0, USER, PASS);
        gateway.start();
        baseUrl = "http://localhost:" + gateway.getPort() + GatewayStandIn.BASE;
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    CardConnectApiImplTest() {
        api.setEndpointUrl(baseUrl);
    }

    JsonNode sale() {
        return api.authCapture(USER, PASS, MERCHANT, AMOUNT, CARD, EXPIRY, null);
    }

    JsonNode profile() {
        return api.createProfile(USER, PASS, MERCHANT, CARD, EXPIRY, null);
    }

    static String retref(JsonNode answer) {
        return CardConnectApiImpl.getRetrievalReference(answer);
    }

    @Test
    void authApprovesTheAmount() {
        JsonNode answer = api.auth(USER, PASS, MERCHANT, AMOUNT, CARD, EXPIRY, null);
        assertEquals("A", answer.get("respstat").asText());
        assertEquals("1999", answer.get("amount").asText());
        assertEquals(MERCHANT, answer.get("merchid").asText());
    }

    @Test
    void authCaptureCanBeRefundedWhereAPlainAuthCannot() {
        String auth = retref(api.auth(USER, PASS, MERCHANT, AMOUNT, CARD, EXPIRY, null));
        // GatewayStandIn never marks a plain auth as captured, so a refund of it is declined, and
        // the test expects that as an exception; the sale made by authCapture is captured and can
        // be refunded.
        assertThrows(RuntimeException.class,
                () -> api.refundWithReference(USER, PASS, MERCHANT, auth, AMOUNT, null));
        JsonNode refund = api.refundWithReference(USER, PASS, MERCHANT, retref(sale()), AMOUNT, null);
        assertEquals("A", refund.get("respstat").asText());
    }

    @Test
    void captureOfAnEarlierAuth() {
        String auth = retref(api.auth(USER, PASS, MERCHANT, AMOUNT, CARD, EXPIRY, null));
        // Capturing less than was authorized keeps the auth's retref and lowers the amount to
        // 1500; more than 1999 would be declined.
        JsonNode capture = api.capture(USER, PASS, MERCHANT, auth, BigInteger.valueOf(1500), null);
        assertEquals(auth, retref(capture));
        assertEquals("1500", capture.get("amount").asText());
    }

    @Test
    void voidedTransactionCanNoLongerBeCaptured() {
        String auth = retref(api.auth(USER, PASS, MERCHANT, AMOUNT, CARD, EXPIRY, null));
        assertEquals("A", api.voidTransaction(USER, PASS, MERCHANT, auth, null).get("respstat").asText());
        // Once voided, the retref is declined on every later call.
        assertThrows(RuntimeException.class, () -> api.capture(USER, PASS, MERCHANT, auth, null, null));
    }

    @Test
    void refundWithReferenceGetsItsOwnRetref() {
        String sale = retref(sale());
        // 1500 fits within the 1999 left to refund, and the refund is stored under a fresh counter
        // value, so its retref differs from the sale's.
        JsonNode refund = api.refundWithReference(USER, PASS, MERCHANT, sale, BigInteger.valueOf(1500), null);
        assertNotEquals(sale, retref(refund));
        assertEquals("1500", refund.get("amount").asText());
    }

    @Test
    void refundWithoutReference() {
        // Without a retref the gateway checks the card instead and echoes the amount with its sign
        // unchanged, hence -1999.
        JsonNode refund = api.refundWithoutReference(USER, PASS, MERCHANT, AMOUNT.negate(), CARD, EXPIRY, null);
        assertEquals("A", refund.get("respstat").asText());
        assertEquals("-1999", refund.get("amount").asText());
    }

    @Test
    void createProfileAndAddPayment() {
        JsonNode created = profile();
        // A new profile's first account gets acctid 1, and each added payment takes the highest
        // acctid plus one.
        assertEquals("1", created.get("acctid").asText());
        String profileId = CardConnectApiImpl.getProfileId(created);
        JsonNode added = api.addProfilePayment(USER, PASS, MERCHANT, OTHER_CARD, EXPIRY, profileId, null);
        assertEquals(profileId, CardConnectApiImpl.getProfileId(added));
        assertEquals("2", added.get("acctid").asText());
    }

    @Test
    void getProfileSeesTheUpdate() {
        String profileId = CardConnectApiImpl.getProfileId(profile());
        String later = YearMonth.now().plusYears(3).format(DateTimeFormatter.ofPattern("MMyy"));
        api.updateProfile(USER, PASS, MERCHANT, OTHER_CARD, later, profileId, "1", null);
        JsonNode read = api.getProfile(USER, PASS, MERCHANT, profileId, "1");
        assertEquals(later, read.get("expiry").asText());
        // The account comes back masked except for its last four digits, which are OTHER_CARD's.
        assertTrue(read.get("account").asText().endsWith("1443"));
        // A null account id reads the profile's lowest-numbered account.
        assertEquals("1", api.getProfile(USER, PASS, MERCHANT, profileId, null).get("acctid").asText());
    }

    @Test
    void deletedProfileIsGone() {
        String profileId = CardConnectApiImpl.getProfileId(profile());
        // Deleting with acctid 1 removes only that account, yet a read of account 1 must then
        // fail; deleting with a null account id is expected to remove the whole profile.
        assertEquals("A", api.deleteProfile(USER, PASS, MERCHANT, profileId, "1").get("respstat").asText());
        assertThrows(RuntimeException.class, () -> api.getProfile(USER, PASS, MERCHANT, profileId, "1"));
        String other = CardConnectApiImpl.getProfileId(profile());
        assertEquals("A", api.deleteProfile(USER, PASS, MERCHANT, other, null).get("respstat").asText());
        assertThrows(RuntimeException.class, () -> api.getProfile(USER, PASS, MERCHANT, other, null));
    }

    @Test
    void authOnAStoredProfileUsesTheNamedPaymentOrTheFirst() {
        String profileId = CardConnectApiImpl.getProfileId(profile());
        api.addProfilePayment(USER, PASS, MERCHANT, OTHER_CARD, EXPIRY, profileId, null);
        // With no account id the first payment, account 1, is charged; "2" selects the payment
        // just added.
        assertEquals("1", api.authWithProfile(USER, PASS, MERCHANT, AMOUNT, profileId, null, null)
                .get("acctid").asText());
        assertEquals("2", api.authWithProfile(USER, PASS, MERCHANT, AMOUNT, profileId, "2", null)
                .get("acctid").asText());
    }

    @Test
    void authCaptureOnAStoredProfileCanBeRefunded() {
        String profileId = CardConnectApiImpl.getProfileId(profile());
        api.addProfilePayment(USER, PASS, MERCHANT, OTHER_CARD, EXPIRY, profileId, null);
        JsonNode first = api.authCaptureWithProfile(USER, PASS, MERCHANT, AMOUNT, profileId, null, null);
        JsonNode second = api.authCaptureWithProfile(USER, PASS, MERCHANT, AMOUNT, profileId, "2", null);
        assertEquals("1", first.get("acctid").asText());
        assertEquals("2", second.get("acctid").asText());
        assertEquals("A", api.refundWithReference(USER, PASS, MERCHANT, retref(second), AMOUNT, null)
                .get("respstat").asText());
    }

    @Test
    void gettersReadARealAnswer() {
        String profileId = CardConnectApiImpl.getProfileId(profile());
        JsonNode answer = api.authWithProfile(USER, PASS, MERCHANT, AMOUNT, profileId, "1",
                Map.of("cvv2", "123", "postal", "19406"));
        assertEquals("A", CardConnectApiImpl.getResponseStatus(answer));
        assertEquals("Approval", CardConnectApiImpl.getResponseMessage(answer));
        assertTrue(CardConnectApiImpl.getRetrievalReference(answer).matches("\\d+"));
        // GatewayStandIn writes authcode as six zero-padded digits and retref as a decimal counter
        // value.
        assertTrue(CardConnectApiImpl.getAuthCode(answer).matches("\\d{6}"));
        assertEquals("Z", CardConnectApiImpl.getAvsResponse(answer));
        assertEquals("M", CardConnectApiImpl.getCvvResponse(answer));
        assertEquals(profileId, CardConnectApiImpl.getProfileId(answer));
    }

    @Test
    void gettersOfAbsentFieldsThrow() {
        // A profile answer carries no cvvresp, avsresp or authcode, and the getters are expected
        // to throw rather than return null.
        JsonNode answer = profile();
        assertThrows(UnsupportedOperationException.class, () -> CardConnectApiImpl.getCvvResponse(answer));
        assertThrows(UnsupportedOperationException.class, () -> CardConnectApiImpl.getAvsResponse(answer));
        assertThrows(UnsupportedOperationException.class, () -> CardConnectApiImpl.getAuthCode(answer));
    }

    @Test
    void declineAndHttpErrorThrowWhileAnUnreachableGatewayGivesNull() throws IOException {
        // This number fails the Luhn check, so the gateway declines it with HTTP 200 and respstat
        // C. The wrong password below gets HTTP 401 instead, and both must throw.
        assertThrows(RuntimeException.class,
                () -> api.auth(USER, PASS, MERCHANT, AMOUNT, "4111111111111112", EXPIRY, null));
        assertThrows(RuntimeException.class,
                () -> api.auth(USER, "wrong", MERCHANT, AMOUNT, CARD, EXPIRY, null));

        // The socket binds a free port and closes at the end of the block, leaving nothing
        // listening there, so the connection is refused. In that case the API is expected to
        // return null rather than throw.
        try (ServerSocket closed = new ServerSocket(0)) {
            api.setEndpointUrl("http://localhost:" + closed.getLocalPort() + GatewayStandIn.BASE);
        }
        assertNull(api.auth(USER, PASS, MERCHANT, AMOUNT, CARD, EXPIRY, null));
    }

    @Test
    void explicitEndpointWinsOverTestModeWhichWinsOverProduction() {
        // A fresh instance, because the test's own api already has an explicit endpoint set.
        CardConnectApiImpl fresh = new CardConnectApiImpl();
        // With nothing set, the production endpoint is used. Test mode switches to the uat host,
        // and an explicit URL overrides both.
        assertEquals("https://isv.cardconnect.com/cardconnect/rest/", fresh.getEndpointUrl());
        fresh.setTestMode(true);
        assertEquals("https://isv-uat.cardconnect.com/cardconnect/rest/", fresh.getEndpointUrl());
        fresh.setEndpointUrl(baseUrl);
        assertEquals(baseUrl, fresh.getEndpointUrl());
    }
}
