/*
 * Starts a local backend, signs up an owner and takes the shop code from the JSON reply, then
 * uploads one customer row and checks it comes back in the download. It also checks that a new
 * account shows no premium and that a marketer payment fails, then adds workers until one is
 * refused. The post helper sends form-encoded requests to paths under /app/supermarket/ on the
 * base URL that start returns.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** The stand-in backend's own rules: sync key names, the worker slot limit, and an unpaid licence. */
public class BackendServerTest {

    /**
     * Set by the test before the first post, since post prefixes every request with it.
     */
    String base;

    @After
    public void stop() {
        // Runs even after a failed assertion, so the server never outlives its test.
        BackendServer.stop();
    }

    String post(String path, String... kv) throws IOException {
        StringBuilder body = new StringBuilder();
        // kv holds name, value pairs; only values are URL-encoded, so ("a","x y","b","1") becomes
        // "a=x+y&b=1".
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append("=").append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/app/supermarket/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw, which fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void syncUnpaidAndWorkers() throws IOException {
        // Port 0 lets the system choose a free port.
        base = BackendServer.start(0);
        String signUp = post("login/action.php", "action", "add_user", "userName", "owner1", "pass", "12345", "name", "فروشگاه");
        // When no shop_code is present, replaceAll returns the whole reply and the length check
        // fails.
        String shop = signUp.replaceAll(".*\"shop_code\":\"([0-9]+)\".*", "$1");
        assertEquals(12, shop.length());

        assertEquals("successful", post("API.php", "work", "add_date_to_server", "shop_code", shop, "username", "owner1",
                "password", "12345", "tb_name", "customer", "action", "in5ert", "customer_id", "77", "name", "علی",
                "in5ert_date", "100", "last_edit_date", "100", "remove", "0"));
        String down = post("API2.php", "work", "add_date_to_device", "shop_code", shop, "username", "owner1",
                "password", "12345", "lastSyncDate", "2019-01-20 20:00:00");
        assertTrue(down, down.startsWith("{\"username\":\"owner1\",\"current_date\":"));
        // The sent customer_id 77 must come back as local_id and the name as customer_name.
        assertTrue(down, down.contains("\"customer_tb\":[{") && down.contains("\"local_id\":\"77\"")
                && down.contains("\"customer_name\":\"علی\"") && down.contains("\"timeMilli\":\"100\""));

        String premium = post("buy/actions.php", "action", "checkPremium", "userName", "owner1", "password", "12345");
        assertFalse(premium, premium.contains("day_end") || premium.matches(".*\"sku\":\"[^\"]+\".*"));
        assertTrue(post("buy/actions.php", "action", "startPaymentBuyMarketer").contains("\"result\":\"error\""));

        // worker0 and worker1 are accepted and worker2 is refused, so this account has two worker
        // slots.
        String[] expected = {"ok", "ok", "max"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], post("actions.php", "action", "updateMarketer", "userName", "owner1", "password", "12345",
                    "marketer_id", "0", "marketer_username", "worker" + i, "marketer_pass", "55555", "permitions", "{}"));
    }
}
