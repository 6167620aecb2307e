/*
 * Runs the maintenance command-line tools and checks the files they write or the text they print.
 * The request tools read and write requests files under a fixed node_modules folder. writeRequests
 * and readRequests use the same comma-after-each-entry form as the node. output captures
 * System.out while a main method runs. The last test starts the shared server, because GunInit
 * registers tokens and recipes on it.
 */
package net.tormevia.tests;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.tormevia.TestServer;
import net.tormevia.token.Send;
import net.tormevia.utils.Request;
import net.tormevia.utils.Utils;

import org.junit.jupiter.api.Test;
import org.solsalio.craft.CraftUtils;
import org.solsalio.tests.GunInit;

import static org.junit.jupiter.api.Assertions.*;

class MaintenanceTest {

    /**
     * Every request file below is read and written relative to this folder.
     */
    static final String MODULES = "c:\\wamp\\www\\node_modules\\";

    /** Requests in the node's requests.json form: each pretty-printed and followed by a comma. */
    static void writeRequests(String file, Map<?, ?>... requests) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each entry is followed by a comma, including the last, as in the node's own
        // requests.json.
        for (Map<?, ?> request : requests) sb.append(Utils.gson.toJson(request)).append(",");
        Files.writeString(Path.of(MODULES + file), sb);
    }

    static List<Map<String, Object>> readRequests(String file) throws Exception {
        String text = Files.readString(Path.of(MODULES + file));
        // The trailing comma is required. The next line closes the array with an empty object, so
        // each list read has one empty map more than the file has requests.
        assertTrue(text.endsWith(","));
        return Utils.gson.fromJson("{history: [" + text + "{}]}", net.tormevia.Node.Response.class).history;
    }

    static String output(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Replaced only while main runs. The finally block puts the old stream back even if main
        // throws.
        System.setOut(new PrintStream(buffer));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void requestFileToolsRewriteTheirFiles() throws Exception {
        Map<String, Object> paris = Request.map("path", "mfm-contract/mint20", "domain", "paris", "time", "1");
        Map<String, Object> other = Request.map("path", "mfm-token/send", "domain", "london", "time", "2");

        writeRequests("requests22.json", paris, other);
        FilterRequests.main(new String[0]);
        // One paris request plus the closing empty map gives the size of 2.
        List<Map<String, Object>> filtered = readRequests("requests_paris.json");
        assertEquals(2, filtered.size());
        assertEquals("paris", filtered.get(0).get("domain"));

        writeRequests("db\\requests.json", paris, other);
        SortRequests.main(new String[0]);
        // Two requests plus the closing empty map gives 3.
        assertEquals(3, readRequests("requests_sorted.json").size());
        SetTime.main(new String[0]);
        List<Map<String, Object>> timed = readRequests("db\\requests.json");
        // The test expects SetTime to give every request the same fixed time, replacing the 1 and
        // 2 written above.
        assertEquals("1743166235", timed.get(0).get("time"));
        assertEquals("1743166235", timed.get(1).get("time"));

        writeRequests("test11\\requests.json", paris, other);
        AddressMigration.main(new String[0]);
        assertEquals("london", readRequests("requests.json").get(1).get("domain"));

        Map<String, Object> gas = Request.map("path", "mfm-contract/mint20", "gas_address", "Vgas",
                "gas_pass", "7c2fd348d6eebc01f358c110b23b6b3f930fbcea82bb6a9445d47a25b0f5c09b:2a03b14b8123b579d50cb9d88dff89ccd7cffda331dcd8a6663b0680533a4474");
        writeRequests("requests_filtered.json", other, gas);
        GasRecalc.main(new String[0]);
        List<Map<String, Object>> recalculated = readRequests("requests.json");
        assertEquals(other.get("domain"), recalculated.get(0).get("domain"));
        assertEquals(Send.tokenPass("usdt", "Vgas", Utils.hash(net.tormevia.NodeInit.USER_SEED), "02d42e8594b40d74ae219e6a2a51201aadac1b41f20beeeffd94b077ea89456a"),
                recalculated.get(1).get("gas_pass"));
        // Run again without any gas fields, the first two requests keep their domains and their
        // order.
        writeRequests("requests_filtered.json", paris, other);
        GasRecalc.main(new String[0]);
        assertEquals(List.of(paris.get("domain"), other.get("domain")), readRequests("requests.json").stream().limit(2).map(r -> r.get("domain")).toList());
    }

    @Test
    void printingMainsRun() {
        assertTrue(output(() -> Guns.main(new String[0])).contains("mfm-contract/craft?domain\\u003dminigun\\u0026coin\\u003d2500"));
        assertTrue(output(() -> KeyTest.main(new String[0])).contains("ss"));
        assertTrue(output(() -> BigChainTest.main(new String[0])).contains("Element 3"));
        assertTrue(output(() -> com.solbevio.gdb.tests.BigChainTest.main(new String[0])).contains("[value2, value1]"));
        assertEquals("123", output(() -> com.solbevio.gdb.tests.BigMapTest.main(new String[0])).trim());
        assertTrue(output(() -> Minting.main(new String[0])).contains("награда = 0.0038"));
    }

    @Test
    void gunInitRegistersTheCoinAndEveryRecipe() throws Exception {
        // GunInit sends its registrations to the running node, so the shared server has to be up
        // first.
        TestServer.start();
        GunInit.main(new String[0]);
        assertNotNull(Send.getToken("coin"));
        assertEquals(1_000_000.0, Send.getToken("minigun").supply);
        // At least one recipe is expected to be indexed under ak74_black.
        assertFalse(CraftUtils.recipesSearch.get("ak74_black").isEmpty());
    }
}
