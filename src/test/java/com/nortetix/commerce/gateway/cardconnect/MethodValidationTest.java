/*
 * Checks that CardConnectApiImpl, when created as a bean in a Spring context with
 * MethodValidationPostProcessor, has its arguments validated before a call runs. Bad arguments
 * raise ConstraintViolationException with the expected message, and valid ones reach a
 * GatewayStandIn on a free port. The constants come from CardConnectApiImplTest.
 */
package com.nortetix.commerce.gateway.cardconnect;

import static com.nortetix.commerce.gateway.cardconnect.CardConnectApiImplTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gateway.GatewayStandIn;

import java.io.IOException;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

class MethodValidationTest {

    static String violation(Runnable call) {
        // assertThrows fails the test unless this exception type is thrown. Only the first
        // violation's message is returned, or an empty string if there are none.
        ConstraintViolationException e = assertThrows(ConstraintViolationException.class, call::run);
        return e.getConstraintViolations().stream().map(ConstraintViolation::getMessage).findFirst().orElse("");
    }

    @Test
    void beanRefusesBadArgumentsAndPassesGoodOnes() throws IOException {
        GatewayStandIn gateway = new GatewayStandIn(0, USER, PASS);
        gateway.start();
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(MethodValidationPostProcessor.class, CardConnectApiImpl.class)) {
            CardConnectApiImpl api = context.getBean(CardConnectApiImpl.class);
            api.setEndpointUrl("http://localhost:" + gateway.getPort() + GatewayStandIn.BASE);

            assertEquals("username cannot be empty",
                    violation(() -> api.auth("", PASS, MERCHANT, AMOUNT, CARD, EXPIRY, null)));
            assertEquals("amount cannot be empty",
                    violation(() -> api.auth(USER, PASS, MERCHANT, null, CARD, EXPIRY, null)));
            // The valid call passes validation and reaches the gateway.
            assertEquals("A", api.auth(USER, PASS, MERCHANT, AMOUNT, CARD, EXPIRY, null).get("respstat").asText());
        } finally {
            // Stops the server even when an assertion fails.
            gateway.stop();
        }
    }
}
