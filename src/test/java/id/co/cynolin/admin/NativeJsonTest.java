/*
 * Checks that NativeJson.canonical writes keys sorted, numbers in their shortest form and strings
 * escaped. As a result, the app's fingerprint of an object equals NativeOffice.hash of the same
 * data built in another order and with other number types. NativeJson.copy must give a deep,
 * independent copy.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The app's own fingerprints and the service hash come from one canonical form. */
public class NativeJsonTest {
    @Test
    public void fingerprintMatchesServiceHashWhateverKeyOrderOrNumberForm() throws Exception {
        JSONObject sent = new JSONObject().put("site", "SAA").put("liters", 20.50)
                .put("items", new JSONArray().put(new JSONObject().put("b", 1).put("a", "x\n")));
        JSONObject stored = new JSONObject().put("items", new JSONArray().put(new JSONObject().put("a", "x\n").put("b", 1.0)))
                .put("liters", new java.math.BigDecimal("20.5")).put("site", "SAA");
        // Traced: keys come out as items, liters, site; 20.50 becomes 20.5, 1 stays 1, and the
        // newline is written as \n.
        assertEquals("{\"items\":[{\"a\":\"x\\n\",\"b\":1}],\"liters\":20.5,\"site\":\"SAA\"}", NativeJson.canonical(sent));
        // stored holds 1.0 and BigDecimal("20.5") in another key order, yet gives the same value;
        // the service form is the fingerprint prefixed with "sha256:".
        assertEquals(NativeOffice.hash(stored), "sha256:" + NativeJson.fingerprint(sent));
    }

    @Test
    public void copyIsDeep() throws Exception {
        JSONObject source = new JSONObject().put("photos", new JSONArray().put(new JSONObject().put("id", "p1")));
        JSONObject copy = NativeJson.copy(source);
        copy.getJSONArray("photos").getJSONObject(0).put("id", "p2");
        assertEquals("p1", source.getJSONArray("photos").getJSONObject(0).getString("id"));
        // The canonical forms differ after only the copy's nested id was changed, so the nested
        // object and array were not shared.
        assertFalse(NativeJson.canonical(source).equals(NativeJson.canonical(copy)));
    }
}
