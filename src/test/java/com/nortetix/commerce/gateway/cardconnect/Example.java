/*
 * Walks through the main CardConnectApiImpl calls from the command line and prints the status,
 * text and retref of each answer. It makes an auth that is captured and partly refunded, a second
 * auth that is voided, and a stored profile charged with authCapture. It ends with an auth that is
 * expected to be declined. The defaults target GatewayStandIn.main running with its default port
 * and credentials.
 */
package com.nortetix.commerce.gateway.cardconnect;

import com.fasterxml.jackson.databind.JsonNode;
import gateway.GatewayStandIn;

import java.math.BigInteger;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

/**
 * Runs the library against a gateway. Arguments: the base URL (default: the gateway stand-in on
 * local port 8089), username and password (default: the stand-in's).
 */
public class Example {

    public static void main(String[] args) {
        CardConnectApiImpl api = new CardConnectApiImpl();
        // Without arguments this needs GatewayStandIn.main already running with its defaults,
        // since both use DEFAULT_PORT.
        api.setEndpointUrl(args.length > 0 ? args[0]
                : "http://localhost:" + GatewayStandIn.DEFAULT_PORT + GatewayStandIn.BASE);
        String username = args.length > 1 ? args[1] : GatewayStandIn.DEFAULT_USERNAME;
        String password = args.length > 2 ? args[2] : GatewayStandIn.DEFAULT_PASSWORD;
        String merchantId = "496160873888";
        String expiry = YearMonth.now().plusYears(2).format(DateTimeFormatter.ofPattern("MMyy"));

        JsonNode sale = api.auth(username, password, merchantId, BigInteger.valueOf(1999),
                "4111111111111111", expiry, null);
        print("auth", sale);
        String retref = CardConnectApiImpl.getRetrievalReference(sale);
        // The capture reuses the auth's retref, and GatewayStandIn refunds a transaction only once
        // it is captured, so the refund of 500 must follow it.
        print("capture", api.capture(username, password, merchantId, retref, null, null));
        print("refundWithReference", api.refundWithReference(username, password, merchantId, retref,
                BigInteger.valueOf(500), null));

        JsonNode other = api.auth(username, password, merchantId, BigInteger.valueOf(1250),
                "4788250000121443", expiry, null);
        // The second auth is voided straight away, so its retref is refused by any later call.
        print("voidTransaction", api.voidTransaction(username, password, merchantId,
                CardConnectApiImpl.getRetrievalReference(other), null));

        JsonNode profile = api.createProfile(username, password, merchantId, "4788250000121443", expiry, null);
        print("createProfile", profile);
        // A null account id charges the profile's first account.
        print("authCaptureWithProfile", api.authCaptureWithProfile(username, password, merchantId,
                BigInteger.valueOf(2500), CardConnectApiImpl.getProfileId(profile), null, null));

        // This number fails the Luhn check, so the gateway declines it and the API is expected to
        // throw.
        try {
            api.auth(username, password, merchantId, BigInteger.valueOf(1999), "4111111111111112", expiry, null);
        } catch (RuntimeException e) {
            System.out.println("auth with a card number that fails the Luhn check: " + e);
        }
    }

    private static void print(String call, JsonNode answer) {
        // path gives a missing node rather than null when retref is absent, so asText prints "-"
        // for answers without one.
        System.out.println(call + ": respstat " + CardConnectApiImpl.getResponseStatus(answer)
                + ", resptext " + CardConnectApiImpl.getResponseMessage(answer)
                + ", retref " + answer.path("retref").asText("-"));
    }
}
