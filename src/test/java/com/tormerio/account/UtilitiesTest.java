/*
 * Exercises the account library's HTTP and JSON helpers against a local responder. It checks
 * request encryption with a matching and a wrong key, and which helpers return a body for error
 * statuses or null for non-JSON answers and refused connections. It also checks the conversion of
 * nested JSON into plain maps and lists.
 */
package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormerio.account.util.AccountHttpEncrypter;
import com.tormerio.account.util.HSHttpConnection;
import com.tormerio.account.util.HttpHelper;
import com.tormerio.account.util.HttpJsonFetcher;
import com.tormerio.account.util.JSONUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public class UtilitiesTest extends AccountTestBase {

    @Test
    public void accountHttpEncrypterRoundTripsOnlyWithTheSameKey() throws Exception {
        String json = new JSONObject().put("mid", "m1").put("n", 2).toString();
        // The sent form is URL-encoded and must not show the plain value; it is decoded here
        // before decryption, as dencryptResponse takes the decoded form.
        String sent = AccountHttpEncrypter.encryptRequestData(json, "0123456789abcdef");
        assertFalse(sent.contains("m1"));
        String base64 = URLDecoder.decode(sent, "utf-8");
        assertEquals(json, AccountHttpEncrypter.dencryptResponse(base64, "0123456789abcdef").toString());
        // Decrypting with a different 16-character key is expected to give null instead of
        // throwing.
        assertNull(AccountHttpEncrypter.dencryptResponse(base64, "fedcba9876543210"));
    }

    @Test
    public void httpJsonFetcherSendsDataAndParsesAnyStatus() throws Exception {
        startResponder();
        responder.answer("/ok", 200, "{\"v\":1}").answer("/denied", 403, "{\"v\":2}").answer("/text", 200, "not json");
        // The value "b c" is read back intact by the responder, so the space survives the way
        // fetch sends its data.
        assertEquals(1, HttpJsonFetcher.fetch(responder.url() + "/ok", new JSONObject().put("a", "b c")).getInt("v"));
        assertEquals("b c", responder.lastRequest.get("/ok").getString("a"));
        // A 403 answer is still parsed, while a body that is not JSON gives null.
        assertEquals(2, HttpJsonFetcher.fetch(responder.url() + "/denied", (JSONObject) null).getInt("v"));
        assertNull(HttpJsonFetcher.fetch(responder.url() + "/text", (JSONObject) null));
        responder.stop();
        responder = null;
        // Nothing listens on PORT once the responder has stopped, so the refused connection is
        // expected to give null.
        assertNull(HttpJsonFetcher.fetch("http://127.0.0.1:" + PORT + "/ok", (JSONObject) null));
    }

    @Test
    public void httpHelperReturnsTheBodyOfAnyStatus() throws Exception {
        startResponder();
        responder.answer("/page", 200, "hello").answer("/missing", 404, "gone");
        assertEquals("hello", HttpHelper.connect(responder.url() + "/page"));
        // connect returns the body of a 404 as it does for a 200, and null only when the
        // connection fails.
        assertEquals("gone", HttpHelper.connect(responder.url() + "/missing"));
        responder.stop();
        responder = null;
        assertNull(HttpHelper.connect("http://127.0.0.1:" + PORT + "/page"));
    }

    @Test
    public void hsHttpConnectionSucceedsOnlyOn200WithJson() throws Exception {
        startResponder();
        responder.answer("/ok", 200, "{\"v\":3}\nignored").answer("/fail", 500, "{\"v\":4}");
        HSHttpConnection ok = new HSHttpConnection((HttpURLConnection) new URL(responder.url() + "/ok").openConnection());
        // Succeeds even though a second line follows the JSON, and responseData holds the parsed
        // object.
        assertTrue(ok.startRequest());
        assertEquals(3, ok.responseData.getInt("v"));
        // A JSON body with status 500 still makes startRequest return false.
        assertFalse(new HSHttpConnection((HttpURLConnection) new URL(responder.url() + "/fail").openConnection()).startRequest());
        // the URL constructor opens HTTPS only
        assertFalse(new HSHttpConnection(responder.url() + "/ok").startRequest());
    }

    @Test
    public void jsonUtilsTurnsNestedJsonIntoMapsAndLists() throws Exception {
        // Nests an object, an array, an object inside the array and an array inside the array, so
        // every conversion path is used.
        JSONObject json = new JSONObject("{\"a\":{\"b\":[1,{\"c\":2},[3]]},\"d\":\"e\"}");
        Map<String, Object> map = JSONUtils.JSONObjectToMap(json);
        List<?> list = (List<?>) ((Map<?, ?>) map.get("a")).get("b");
        // assertEquals(1, ...) boxes 1 as an Integer and compares with equals, so JSON integers
        // must come out as Integer, not Long or String.
        assertEquals(1, list.get(0));
        assertEquals(2, ((Map<?, ?>) list.get(1)).get("c"));
        assertEquals(3, ((List<?>) list.get(2)).get(0));
        assertEquals("e", map.get("d"));
        // A null JSONObject gives a null map instead of an exception.
        assertNull(JSONUtils.JSONObjectToMap(null));
    }
}
