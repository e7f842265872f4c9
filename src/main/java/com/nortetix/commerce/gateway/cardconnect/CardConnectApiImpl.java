/*
 * Sends card-payment and customer-profile requests to the CardPointe REST gateway and returns the
 * parsed JSON replies. Each transaction or profile method builds a JSON body from its required
 * arguments and lays any optional key-value pairs on top. It then hands the body to sendRequest,
 * which takes the base URL from getEndpointUrl, adds Basic authentication, sends the body and
 * checks both the HTTP status and the respstat field. The get and delete profile methods build
 * their own path, send no body and repeat the same response checks. The static getters read single
 * fields from a returned reply, and the only instance state is the test-mode flag and an optional
 * endpoint override, both read on every request.
 */
package com.nortetix.commerce.gateway.cardconnect;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.constraints.Negative;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.PositiveOrZero;

import kong.unirest.Unirest;
import kong.unirest.jackson.JacksonObjectMapper;

import org.springframework.validation.annotation.Validated;

@Validated
public class CardConnectApiImpl {

    private final static Logger log = Logger.getLogger(CardConnectApiImpl.class.getName());
    /**
     * Defaults to false, so a new instance targets the production URL until setTestMode(true) is
     * called or an override is set.
     */
    private boolean testMode;
    /**
     * Optional override that, when non-null, wins over both built-in URLs regardless of testMode.
     * Request paths are appended to it directly, so it needs a trailing slash like the built-in
     * bases.
     */
    private String endpointUrl;
    private static final String testBaseUrl = "https://isv-uat.cardconnect.com/cardconnect/rest/";
    private static final String productionBaseUrl = "https://isv.cardconnect.com/cardconnect/rest/";
    public static final String defaultCurrency = "USD";

    // the ObjectMapper class has thread-safe methods that can safely be shared between threads
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // configure unirest to use the jackson ObjectMapper
    static {
        // Runs once when the class loads and sets the JSON mapper on Unirest's process-wide
        // configuration, so it affects every Unirest user in the same JVM.
        Unirest.config().setObjectMapper(new JacksonObjectMapper());
    }

    public CardConnectApiImpl() {
    }

    /**
     * Has no effect while an endpoint override is set, because getEndpointUrl checks the override
     * first.
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public boolean isTestMode() {
        return this.testMode;
    }

    /**
     * Resolves the base URL on every call, so a change to testMode or the override takes effect on
     * the next request. Example: with testMode true and no override, sendRequest with endpoint
     * "auth" targets the UAT base followed directly by auth.
     */
    public String getEndpointUrl() {
        if (endpointUrl != null) {
            return endpointUrl;
        } else if (isTestMode()) {
            return testBaseUrl;
        } else {
            return productionBaseUrl;
        }
    }

    /**
     * Passing null clears the override and hands URL selection back to testMode.
     */
    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    /**
     * Shared transport for the calls that carry a body, and requestMethod is upper-cased, so "Put"
     * becomes PUT. The reply is returned only when the HTTP status is exactly 200 and respstat is
     * "A". Any other status, a missing stream or a non-A respstat raises RuntimeException, which
     * is not an IOException and so passes through both this catch and the callers' catches. An
     * IOException is logged here and rethrown, then logged again by the caller, which returns
     * null.
     */
    private JsonNode sendRequest(ObjectNode bodyObject,
                                     String username, String password,
                                     String requestMethod, String endpoint) throws IOException {
        try {
            // set up headers
            URL url = new URL(getEndpointUrl() + endpoint);
            // Opening the connection does not contact the server yet; the connection is made when
            // the output stream is opened below.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(requestMethod.toUpperCase());
            conn.setRequestProperty("Content-Type", "application/json");

            // enable writing to the output stream of the connection
            conn.setDoOutput(true);

            // the authorization header is username:password in base64
            String auth = username + ":" + password;
            // getBytes uses the platform default charset, so credentials outside ASCII can encode
            // differently across platforms. Example: user u and password p give "u:p", which is
            // sent as "Basic dTpw".
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + encodedAuth);

            // write the body (in json format)
            try (OutputStream os = conn.getOutputStream()) {
                // The try-with-resources closes the stream after writing, so the whole body is
                // sent before getResponseCode reads the status.
                mapper.writeValue(os, bodyObject);
            }

            // Read the response
            int responseCode = conn.getResponseCode();
            InputStream inputStream;
            // Only status 200 counts as success. Every other code, including other 2xx codes, is
            // read from the error stream instead.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }
            // getErrorStream can return null when the server sends no body, and this guard stops
            // readTree from receiving null.
            if (inputStream == null) {
                throw new RuntimeException();
            }

            // The body is parsed before the status checks so that a failed reply can still be
            // logged and its email field quoted.
            JsonNode responseBody = mapper.readTree(inputStream);

            // The full reply is logged at INFO before any check, so both successful and failed
            // replies appear in the log.
            log.info("CardPointe Response: " + responseBody.toPrettyString());
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.log(Level.SEVERE, "Error response from CardPointe when trying to send " + endpoint
                        + " request for user " + responseBody.get("email") + " response code: " + responseCode);
                throw new RuntimeException();
            }
            // "A" is the only accepted respstat, so any other value counts as a failure even with
            // HTTP 200. The field must be present, because get returns null for an absent key.
            if (!"A".equals(responseBody.get("respstat").asText())) {
                log.log(Level.SEVERE, "CardPointe " + endpoint + " failed for user " + responseBody.get("email"));
                throw new RuntimeException();
            }

            return responseBody;
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Performs an authorization.
     * @param amount amount in cents with no decimal point
     * @return the response json from CardPointe
     */
    public JsonNode auth(@NotEmpty(message = "username cannot be empty") String username,
                         @NotEmpty(message = "password cannot be empty") String password,
                         @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                         @PositiveOrZero @NotNull(message = "amount cannot be empty")
                                 BigInteger amount,
                         @NotEmpty String account,
                         @NotEmpty(message = "expiration date cannot be empty")
                         @Pattern(regexp = "^(0[1-9]|1[0-2])\\d{2}$",
                                 message = "expiration date must be in the form MMYY")
                                 String expiry,
                         Map<String, String> optionalParameters
    ) {
        // Required fields go in first and the optional map is applied afterwards. An optional
        // entry with the same key, for example amount, therefore replaces the required value.
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("account", account);
        bodyObject.put("expiry", expiry);
        // The amount is sent as a string of whole cents, so ten dollars fifty is 1050 and goes out
        // as "1050". When validation runs, PositiveOrZero rejects negative amounts.
        bodyObject.put("amount", amount.toString());
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }
        try {
            // Only an IOException becomes null here. The RuntimeException that sendRequest raises
            // for a failed or non-approved reply reaches the caller.
            return sendRequest(bodyObject, username, password, "Put", "auth");
         } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Authorizes against a stored profile instead of raw card data, so no account or expiry is put
     * in the body.
     */
    public JsonNode authWithProfile(@NotEmpty(message = "username cannot be empty") String username,
                                    @NotEmpty(message = "password cannot be empty") String password,
                                    @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                                    @PositiveOrZero @NotNull(message = "amount cannot be empty")
                                            BigInteger amount,
                                    @NotEmpty String customerProfileId,
                                    String paymentProfileId,
                                    Map<String, String> optionalParameters
    ) {
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        // When StringUtils.nonEmpty reports a payment id, the two ids are joined with a slash, so
        // customer C1 and payment P2 give "C1/P2". Otherwise the customer id is sent alone.
        if(StringUtils.nonEmpty(paymentProfileId)) {
            bodyObject.put("profile", customerProfileId + "/" + paymentProfileId);
        } else {
            bodyObject.put("profile", customerProfileId);
        }
        bodyObject.put("amount", amount.toString());
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }
        try {
            return sendRequest(bodyObject, username, password, "Put", "auth");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Builds the same body as authWithProfile plus capture "y", so the authorization is also
     * captured in one call to the auth endpoint.
     */
    public JsonNode authCaptureWithProfile(@NotEmpty(message = "username cannot be empty") String username,
                                       @NotEmpty(message = "password cannot be empty") String password,
                                       @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                                       @PositiveOrZero @NotNull(message = "amount cannot be empty")
                                               BigInteger amount,
                                       @NotEmpty String customerProfileId,
                                       String paymentProfileId,
                                       Map<String, String> optionalParameters
    ) {
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        if(StringUtils.nonEmpty(paymentProfileId)) {
            bodyObject.put("profile", customerProfileId + "/" + paymentProfileId);
        } else {
            bodyObject.put("profile", customerProfileId);
        }
        bodyObject.put("amount", amount.toString());
        // Added before the optional map, so a capture entry in optionalParameters overrides it.
        bodyObject.put("capture", "y");
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }
        try {
            return sendRequest(bodyObject, username, password, "Put", "auth");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Card-data counterpart of authCaptureWithProfile: the same fields as auth plus capture "y",
     * sent by PUT to the auth endpoint.
     */
    public JsonNode authCapture(@NotEmpty(message = "username cannot be empty") String username,
                        @NotEmpty(message = "password cannot be empty") String password,
                        @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                        @PositiveOrZero @NotNull(message = "amount cannot be empty")
                                BigInteger amount,
                        @NotEmpty String account,
                        @NotEmpty(message = "expiration date cannot be empty")
                        @Pattern(regexp = "^(0[1-9]|1[0-2])\\d{2}$",
                                message = "expiration date must be in the form MMYY")
                                String expiry,
                        Map<String, String> optionalParameters) {
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("account", account);
        bodyObject.put("expiry", expiry);
        bodyObject.put("amount", amount.toString());
        bodyObject.put("capture", "y");
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }
        try {
            return sendRequest(bodyObject, username, password, "Put", "auth");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Captures a previously authorized transaction; the amount is optional.
     */
    public JsonNode capture(@NotEmpty(message = "username cannot be empty") String username,
                    @NotEmpty(message = "password cannot be empty") String password,
                    @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                    @NotEmpty(message = "retrieval reference number cannot be empty") String retref,
                    BigInteger amount,
                    Map<String, String> optionalParameters
    ) {
        // The earlier authorization is identified only by its retrieval reference, so no card data
        // is sent.
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("retref", retref);
        // A null amount leaves the field out of the body. Unlike the auth methods, the amount here
        // is written as a JSON number rather than a string.
        if(null != amount) {
            bodyObject.put("amount", amount);
        }
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }
        try {
            // Uses PUT on the capture endpoint, while voidTransaction and both refund methods use
            // POST.
            return sendRequest(bodyObject, username, password, "Put", "capture");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    public JsonNode voidTransaction(@NotEmpty(message = "username cannot be empty") String username,
                    @NotEmpty(message = "password cannot be empty") String password,
                    @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                    @NotEmpty(message = "retrieval reference number cannot be empty") String retref,
                    Map<String, String> optionalParameters
    ) {
        // The body carries only merchid, retref and any optional entries, which identify the
        // transaction to cancel.
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("retref", retref);
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }
        try {
            return sendRequest(bodyObject, username, password, "Post", "void");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * refund with reference to an existing transaction
     * @param retref the reference number of the transaction we are refunding
     * @param amount US dollar without decimal point
     */
    public JsonNode refundWithReference(@NotEmpty(message = "username cannot be empty") String username,
                                @NotEmpty(message = "password cannot be empty") String password,
                                @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                                @NotEmpty(message = "retrieval reference number cannot be empty") String retref,
                                BigInteger amount,
                                Map<String, String> optionalParameters
    ) {
        // Refers back to an earlier transaction through retref, so account and expiry are not
        // sent.
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("retref", retref);
        // Written as a decimal string of cents, so 250 goes out as "250".
        bodyObject.put("amount", amount.toString());
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }
        try {
            return sendRequest(bodyObject, username, password, "Post", "refund");
         } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Send a refund without any reference to an existing transaction
     * @param amount as cents without decimal point, usually a negative number
     */
    public JsonNode refundWithoutReference(@NotEmpty(message = "username cannot be empty") String username,
                                @NotEmpty(message = "password cannot be empty") String password,
                                @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                                @Negative(message = "refund amount must be negative") @NotNull(message = "amount cannot be empty")
                                BigInteger amount,
                                @NotEmpty String account,
                                @NotEmpty(message = "expiration date cannot be empty")
                                @Pattern(regexp = "^(0[1-9]|1[0-2])\\d{2}$",
                                        message = "expiration date must be in the form MMYY")
                                        String expiry,
                                Map<String, String> optionalParameters
    ) {
        // Refunds straight to a card, so account and expiry take the place of a retref. Validation
        // requires a negative amount, so refunding five dollars means passing -500, which goes out
        // as "-500".
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("account", account);
        bodyObject.put("expiry", expiry);
        bodyObject.put("amount", amount.toString());
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }
        try {
            return sendRequest(bodyObject, username, password, "Post", "refund");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Create a user profile in CardPointe.
     */
    public JsonNode createProfile(
                                  @NotEmpty(message = "username cannot be empty") String username,
                                  @NotEmpty(message = "password cannot be empty") String password,
                                  @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                                  @NotEmpty(message = "account number cannot be empty") String account,
                                  @NotEmpty(message = "expiration date cannot be empty") String expiry,
                                  Map<String, String> optionalParameters
    ) {
        // Only merchid, account and expiry are set here. Anything else the profile needs must come
        // through optionalParameters, which is applied last and can overwrite these keys.
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("account", account);
        bodyObject.put("expiry", expiry);
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }

        try {
            return sendRequest(bodyObject, username, password, "Post", "profile");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    public JsonNode addProfilePayment(@NotEmpty(message = "username cannot be empty") String username,
                                  @NotEmpty(message = "password cannot be empty") String password,
                                  @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                                  @NotEmpty(message = "account number cannot be empty") String account,
                                  @NotEmpty(message = "expiration date cannot be empty") String expiry,
                                  @NotEmpty(message = "profile id cannot be empty") String profileId,
                                  Map<String, String> optionalParameters
    ) {
        // Same POST to the profile endpoint as createProfile, except for the added profile field
        // carrying the given profile id.
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("account", account);
        bodyObject.put("expiry", expiry);
        bodyObject.put("profile", profileId);
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }

        try {
            return sendRequest(bodyObject, username, password, "Post", "profile");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Updates a profile on CardPointe given new profile data.
     */
    public JsonNode updateProfile( @NotEmpty(message = "username cannot be empty") String username,
                                   @NotEmpty(message = "password cannot be empty") String password,
                                   @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                                   @NotEmpty(message = "account number cannot be empty") String account,
                                   @NotEmpty(message = "expiration date cannot be empty") String expiry,
                                   @NotEmpty(message = "profile id cannot be empty") String customerProfileId,
                                   String paymentId,
                                   Map<String, String> optionalParameters) {
        // Sends PUT where createProfile and addProfilePayment send POST. The profile value is
        // built as in authWithProfile, so C1 with payment P2 becomes "C1/P2".
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
        bodyObject.put("merchid", merchantId);
        bodyObject.put("account", account);
        bodyObject.put("expiry", expiry);
        if(StringUtils.nonEmpty(paymentId)) {
            bodyObject.put("profile", customerProfileId + "/" + paymentId);
        } else {
            bodyObject.put("profile", customerProfileId);
        }
        if(optionalParameters != null) {
            optionalParameters.forEach(bodyObject::put);
        }

        try {
            return sendRequest(bodyObject, username, password, "Put", "profile");
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Retrieves a user's profile from CardPointe.
     *
     * @param customerProfileId the id of the profile we want to retrieve
     * @return profile data in the body of the returned response
     */
    public JsonNode getProfile(
                               @NotEmpty(message = "username cannot be empty") String username,
                               @NotEmpty(message = "password cannot be empty") String password,
                               @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                               @NotEmpty(message = "profile ID cannot be empty") String customerProfileId,
                               String paymentId) {
        try {
            // The path is built by hand because the request has no body. Since the base ends in a
            // slash, customer C1, payment P2 and merchant M1 give base plus "profile/C1/P2/M1". A
            // null payment id gives "profile/C1//M1".
            URL url = new URL(String.format("%s%s/%s/%s/%s", getEndpointUrl(), "profile", customerProfileId,
                    paymentId != null ? paymentId : "", merchantId));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Nothing is written to the output stream, so the request goes out as a GET with no
            // body when getResponseCode is called.
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // the authorization header is username:password in base64
            String auth = username + ":" + password;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + encodedAuth);

            // Read the response
            int responseCode = conn.getResponseCode();
            InputStream inputStream;
            // The status and respstat checks mirror sendRequest: only 200 with respstat "A"
            // returns the tree. Failures raise RuntimeException, which the IOException catch below
            // does not intercept.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }
            if (inputStream == null) {
                throw new RuntimeException();
            }

            JsonNode responseBody = mapper.readTree(inputStream);

            log.info("CardPointe Response: " + responseBody.toPrettyString());
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.log(Level.SEVERE, "Error response from CardPointe when trying to send get profile request"
                        + " for user " + responseBody.get("email") + " response code: " + responseCode);
                throw new RuntimeException();
            }
            if (!"A".equals(responseBody.get("respstat").asText())) {
                log.log(Level.SEVERE, "CardPointe get profile failed for user " + responseBody.get("email"));
                throw new RuntimeException();
            }
            return responseBody;
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            // Unlike sendRequest, the IOException is not rethrown; it is logged once and the
            // method returns null.
            return null;
        }
    }

    /**
     * DELETE counterpart of getProfile with the same URL layout and the same response checks, so a
     * null payment id likewise leaves a double slash in the path.
     */
    public JsonNode deleteProfile(
                              @NotEmpty(message = "username cannot be empty") String username,
                              @NotEmpty(message = "password cannot be empty") String password,
                              @NotEmpty(message = "merchant ID cannot be empty") String merchantId,
                              @NotEmpty(message = "profile ID cannot be empty") String customerProfileId,
                              String paymentId) {
        try {
            // Same path format as getProfile: base, profile, customer id, payment id or empty
            // string, then merchant id.
            URL url = new URL(String.format("%s%s/%s/%s/%s", getEndpointUrl(), "profile", customerProfileId,
                    paymentId != null ? paymentId : "", merchantId));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // the authorization header is username:password in base64
            String auth = username + ":" + password;
            String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + encodedAuth);

            // Read the response
            int responseCode = conn.getResponseCode();
            InputStream inputStream;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
            }
            if (inputStream == null) {
                throw new RuntimeException();
            }

            JsonNode responseBody = mapper.readTree(inputStream);

            log.info("CardPointe Response: " + responseBody.toPrettyString());
            if (responseCode != HttpURLConnection.HTTP_OK) {
                log.log(Level.SEVERE, "Error response from CardPointe when trying to send delete profile request"
                        + " for user " + responseBody.get("email") + " response code: " + responseCode);
                throw new RuntimeException();
            }
            if (!"A".equals(responseBody.get("respstat").asText())) {
                log.log(Level.SEVERE, "CardPointe delete profile failed for user " + responseBody.get("email"));
                throw new RuntimeException();
            }
            return responseBody;
        } catch (IOException e) {
            log.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads resptext and expects the field to exist. For a missing key get returns null, and the
     * asText call then throws NullPointerException.
     */
    public static String getResponseMessage(JsonNode response) {
        return response.get("resptext").asText();
    }

    /**
     * Returns cvvresp as text, or throws UnsupportedOperationException when the reply has no such
     * field, so callers never get null for the missing case. A field present with a JSON null
     * value yields NullNode, whose asText is the string "null".
     */
    public static String getCvvResponse(JsonNode response) {
        JsonNode cvvResp = response.get("cvvresp");
        if(null != cvvResp) {
            return cvvResp.asText();
        }
        throw new UnsupportedOperationException("This operation is not supported");
    }

    /**
     * Same pattern as getCvvResponse, applied to avsresp.
     */
    public static String getAvsResponse(JsonNode response) {
        JsonNode avsResp = response.get("avsresp");
        if(null != avsResp) {
            return avsResp.asText();
        }
        throw new UnsupportedOperationException("This operation is not supported");
    }

    /**
     * Same pattern for authcode: a present field comes back as text and an absent field raises
     * UnsupportedOperationException.
     */
    public static String getAuthCode(JsonNode response) {
        JsonNode authcode = response.get("authcode");
        if(null != authcode) {
            return authcode.asText();
        }
        throw new UnsupportedOperationException("This operation is not supported");
    }

    /**
     * Reads retref, the value that capture, voidTransaction and refundWithReference take. Like
     * getResponseMessage, it assumes the field is present.
     */
    public static String getRetrievalReference(JsonNode response) {
        return response.get("retref").asText();
    }

    /**
     * For a reply returned by any of the request methods above this is always "A", since they
     * throw on any other respstat.
     */
    public static String getResponseStatus(JsonNode response) {
        return response.get("respstat").asText();
    }

    /**
     * Reads profileid and expects the field to be present, with the same null behavior as
     * getResponseMessage.
     */
    public static String getProfileId(JsonNode response) {
        return response.get("profileid").asText();
    }
}
