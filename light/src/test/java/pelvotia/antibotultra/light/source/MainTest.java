/*
 * Drives the light plug-in the same way. Each test writes plugins/AntiBotUltraLight/config.yml,
 * loads the plug-in into a fresh Server that prints to an in-memory buffer, then calls logins,
 * quits, commands and scheduler ticks and checks the printed lines and files. flood both causes
 * the attack and asserts its first stages, so the two flood tests check only what follows. The
 * proxy test is skipped unless the JVM's maximum heap reaches 4000 MB.
 */
package pelvotia.antibotultra.light.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

import stubs.ProxyLookup;

/**
 * Enables the light plug-in on the stand-in server, as the console does, and drives it as players
 * would. The proxy check runs in its own surefire execution, with a 4 GB heap.
 */
class MainTest {

	/**
	 * Shared by all tests through the working directory; enable overwrites it before each load.
	 */
	private static final File CONFIG = new File("plugins/AntiBotUltraLight/config.yml");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	/** Starts from an empty folder, with these lines already in the data folder's config.yml. */
	private void enable(String settings) throws Exception {
		new File("AntiBotUltraAttack.log").delete();
		CONFIG.getParentFile().mkdirs();
		// An empty string gives an empty file, so the plug-in starts from its defaults alone.
		Files.write(CONFIG.toPath(), settings.getBytes(StandardCharsets.UTF_8));
		server = new Server(new PrintStream(out, true, "UTF-8"));
		server.load(getClass().getClassLoader());
	}

	private void loginOp(String name) throws Exception {
		server.player(name).setOp(true);
		server.login(name, "127.0.0.1");
	}

	private String seen() {
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private void assertSeen(String... texts) {
		for (String text : texts) {
			assertTrue(seen().contains(text), "missing: " + text + "\n" + seen());
		}
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void enableWritesEveryDefault() throws Exception {
		enable("");
		try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
			Map<String, Object> expected = new Yaml().load(defaults);
			assertEquals(expected, new Yaml().load(read(CONFIG.getPath())));
		}
	}

	@Test
	void enableTurnsProxyCheckOffBelow4000MB() throws Exception {
		// True is written, yet the saved file must read false after enable, so the plug-in is
		// expected to override this setting on load in the heap this test runs with.
		enable("CHECKPROXY: true\n");
		assertTrue(read(CONFIG.getPath()).contains("CHECKPROXY: false"));
	}

	/**
	 * Besides causing the attack, this asserts its start, the newcomer's refusal and the analysis
	 * notice, and leaves 2100 ticks run when it returns.
	 */
	private void flood() throws Exception {
		loginOp("Admin");
		for (int i = 1; i <= 4; i++) {
			server.login("Bot" + i, "127.0.0.1");
		}
		server.getScheduler().tick(100);
		assertSeen("server: whitelist on", "to Admin: [AntiBotUltra] Bot attack detected, WHITELIST ON");
		server.login("Newcomer", "127.0.0.1");
		// The Server would refuse with its own not-white-listed text, so this message shows the
		// plug-in replaced the kick message.
		assertSeen("refused Newcomer: The server is under a bot attack, please try again later.");
		server.getScheduler().tick(2000);
		assertSeen("to Admin: [AntiBotUltra] Analize...");
	}

	@Test
	void floodTurnsWhitelistOnThenOffWhenLoginsStop() throws Exception {
		enable("");
		flood();
		assertTrue(read("AntiBotUltraAttack.log").contains("The server was attacked at "));
		// 1000 more ticks, 3100 in all, reach the point where the attack is expected to end.
		server.getScheduler().tick(1000);
		assertSeen("server: whitelist off", "Bot attack finished, WHITELIST OFF");
	}

	@Test
	void floodThatGoesOnKeepsWhitelist() throws Exception {
		enable("");
		flood();
		// The whitelist refuses these bots, yet their attempts are expected to count, so the
		// persist notice follows and the whitelist stays on.
		for (int i = 5; i <= 8; i++) {
			server.login("Bot" + i, "127.0.0.1");
		}
		server.getScheduler().tick(1000);
		assertSeen("to Admin: [AntiBotUltra] Bot attack persist, restart counter...");
		assertFalse(seen().contains("whitelist off"), seen());
	}

	@Test
	void newcomerWhoStaysIsWhitelistedAndOneWhoLeftIsNot() throws Exception {
		enable("");
		loginOp("Admin");
		server.login("Stays", "127.0.0.1");
		server.login("Leaves", "127.0.0.1");
		server.quit("Leaves");
		server.getScheduler().tick(2000);
		assertSeen("to Admin: [AntiBotUltra] ADDED Stays TO THE WHITE-LIST");
		assertTrue(server.player("Stays").isWhitelisted());
		assertFalse(server.player("Leaves").isWhitelisted());
	}

	@Test
	void joiningPlayerIsWelcomed() throws Exception {
		enable("");
		server.login("Bob", "127.0.0.1");
		assertSeen("to Bob: This server is protected by [AntiBotUltra]");
	}

	@Test
	void maintenanceKicksAndRefusesAllButOps() throws Exception {
		enable("");
		loginOp("Admin");
		server.login("Bob", "127.0.0.1");
		server.dispatchCommand(server.player("Admin"), "maintenance");
		server.login("Carl", "127.0.0.1");
		// Bob is online and not an op, so the toggle kicks him; Carl arrives afterwards and is
		// refused at login.
		assertSeen("kick Bob: The server is in maintenance", "refused Carl: The server is in maintenance");
		server.dispatchCommand(server.player("Admin"), "maintenance");
		server.login("Carl", "127.0.0.1");
		assertSeen("Maintenance Mode Off", "broadcast: Carl joined the game");
		server.dispatchCommand(server.getConsoleSender(), "maintenance");
		assertSeen("console: [AntiBotUltra] Maintenance Mode On");
	}

	@Test
	void sensibilityIsSetAndSaved() throws Exception {
		enable("");
		loginOp("Admin");
		server.dispatchCommand(server.player("Admin"), "sensibility 7");
		// The trailing newline keeps, for example, SENSIBILITY: 7 from matching SENSIBILITY: 70.
		assertTrue(read(CONFIG.getPath()).contains("SENSIBILITY: 7\n"));
		server.dispatchCommand(server.player("Admin"), "sensibility");
		assertSeen("to Admin: /sensibility <Integer>");
	}

	/** Runs in the 4 GB execution alone; below 4000 MB the plug-in switches the check off. */
	@Test
	void proxyCheckRefusesFlaggedAddress() throws Exception {
		// Maximum heap in MB. A 4 GB heap gives 4294967296 / 1048576 = 4096, which is enough; a 2
		// GB heap gives 2048, and the test is then skipped, not failed.
		assumeTrue(Runtime.getRuntime().maxMemory() / 1048576L >= 4000);
		HttpServer lookup = ProxyLookup.start(0, Arrays.asList("198.51.100.9"));
		try {
			// Routes the plug-in's plain HTTP lookups to the local server on the port it picked.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(lookup.getAddress().getPort()));
			enable("CHECKPROXY: true\n");
			server.login("Bad", "198.51.100.9");
			server.login("Good", "203.0.113.7");
			loginOp("Admin");
			assertSeen("refused Bad: You are using a proxy!", "broadcast: Good joined the game",
					"to Admin: [AntiBotUltra] CHECKPROXY is enabled");
		} finally {
			lookup.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
