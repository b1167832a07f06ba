/*
 * Runs the whole plug-in inside an in-process Server, which prints every message, kick, refusal
 * and state change into an in-memory buffer. Each test first calls enable, which writes config.yml
 * and loads the plug-in, and server stays null until then. Tests then call login, chat, move,
 * quit, dispatchCommand and scheduler ticks in order, and check the printed text, the saved
 * config.yml and the plug-in's log files. Those files live in the working directory and are shared
 * by all tests, so enable rewrites or deletes them first.
 */
package pelvotia.antibot.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import com.sun.net.httpserver.HttpServer;

import stubs.ProxyLookup;

/** Enables the plug-in on the stand-in server, as the console does, and drives it as players would. */
class AntibotMainTest {

	private static final File CONFIG = new File("plugins/AntiBotUltra/config.yml");
	/**
	 * Collects everything the Server prints and is never cleared, so seen() and every negative
	 * check cover the whole output of the current test.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	/** Starts from an empty folder, with these lines already in the data folder's config.yml. */
	private void enable(String settings) throws Exception {
		// Deleted before loading so that checks on the logs' contents see only this test's writes;
		// a missing file just makes delete return false.
		new File("AntiBotUltraAntiSpam.log").delete();
		new File("AntiBotUltraAttack.log").delete();
		CONFIG.getParentFile().mkdirs();
		// An empty string gives an empty file, which leaves every key to the plug-in's defaults.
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
			// Both sides are parsed into maps, so only keys and values are compared, not key
			// order, quoting or layout.
			Map<String, Object> expected = new Yaml().load(defaults);
			assertEquals(expected, new Yaml().load(read(CONFIG.getPath())));
		}
	}

	/**
	 * An op logs in, then four bots from the same address, then the scheduler runs 100 ticks; the
	 * tests expect this pattern to trip the attack check.
	 */
	private void flood() throws Exception {
		loginOp("Admin");
		for (int i = 1; i <= 4; i++) {
			server.login("Bot" + i, "127.0.0.1");
		}
		server.getScheduler().tick(100);
	}

	@Test
	void floodTurnsWhitelistOnThenOffWhenLoginsStop() throws Exception {
		enable("");
		flood();
		assertSeen("server: whitelist on", "to Admin: [AntiBotUltra] Bot attack detected, WHITELIST ON");
		assertTrue(read("AntiBotUltraAttack.log").contains("The server was attacked at "));
		server.login("Newcomer", "127.0.0.1");
		// Server.login alone would refuse with its own not-white-listed text, so this message
		// shows that the plug-in's login handler replaced the kick message.
		assertSeen("refused Newcomer: The server is under a bot attack, please try again later.");
		// Ticks add up: 100 from flood plus 2000 here. The analysis notice is expected by then,
		// and the end of the attack only after 1000 more.
		server.getScheduler().tick(2000);
		assertSeen("to Admin: [AntiBotUltra] Analize...");
		server.getScheduler().tick(1000);
		assertSeen("server: whitelist off", "Bot attack finished, WHITELIST OFF");
	}

	@Test
	void floodThatGoesOnKeepsWhitelist() throws Exception {
		enable("");
		flood();
		server.getScheduler().tick(2000);
		// These bots arrive while the whitelist is on, so the Server refuses them; the persist
		// notice shows the plug-in still counts refused attempts.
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
		assertSeen("server: Stays whitelisted", "to Admin: [AntiBotUltra] ADDED Stays TO THE WHITE-LIST");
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
	void chatWithAddressMutesUntilUnmuted() throws Exception {
		enable("");
		loginOp("Admin");
		server.login("Bob", "127.0.0.1");
		// The Server broadcasts a chat line only when the event is not cancelled, so the missing
		// broadcast checked below proves the plug-in cancelled it.
		server.chat("Bob", "join 198.51.100.20 now");
		assertSeen("to Bob: [AntiBotUltra] You are muted for spam!", "broadcast: [AntiBotUltra] The Player Bob has been muted for spam!");
		assertFalse(seen().contains("<Bob> join"), seen());
		assertTrue(read("AntiBotUltraAntiSpam.log").contains("MSG: join 198.51.100.20 now"));
		server.chat("Bob", "hello");
		assertFalse(seen().contains("<Bob> hello"), seen());
		server.dispatchCommand(server.player("Admin"), "unmute Bob");
		server.chat("Bob", "hello");
		assertSeen("broadcast: <Bob> hello");
	}

	@Test
	void bannedWordIsFilteredButBypassHolderPasses() throws Exception {
		enable("");
		loginOp("Admin");
		server.login("Bob", "127.0.0.1");
		server.chat("Bob", "a badword here");
		assertFalse(seen().contains("<Bob> a badword"), seen());
		assertSeen("The Player Bob has been muted for spam!");
		// Admin passes with both a banned word and an address because the Player grants an op
		// every permission name, including whatever bypass permission the plug-in checks.
		server.chat("Admin", "a badword at 198.51.100.20");
		assertSeen("broadcast: <Admin> a badword at 198.51.100.20");
	}

	@Test
	void addressAsNameIsKickedAndBanned() throws Exception {
		enable("");
		// Server.kick prints only for an online player, so the expected kick line shows this login
		// was let in first and then kicked.
		server.login("10.1.2.3", "127.0.0.1");
		assertSeen("kick 10.1.2.3: [AntiBotUltra] Ban for IP-Spam!");
		// The refusal text is the Server's own banned message, so the first visit must have left
		// the player's banned flag set.
		server.login("10.1.2.3", "127.0.0.1");
		assertSeen("refused 10.1.2.3: You are banned from this server!");
	}

	@Test
	void joinIsAnnouncedOnlyAfterAMove() throws Exception {
		enable("CLEARJOIN: true\nMUTE_TIME_DOWN: 50\n");
		server.login("Mover", "127.0.0.1");
		server.login("Still", "127.0.0.1");
		assertFalse(seen().contains("joined the game"), seen());
		server.move("Mover");
		server.getScheduler().tick(50);
		assertSeen("broadcast: Mover joined the game", "kick Still: [AntiBotUltra] Please, move your player!");
		// Server.kick broadcasts the leave message only when it is not empty, so its absence shows
		// the plug-in blanked it.
		assertFalse(seen().contains("Still left the game"), seen());
	}

	@Test
	void maintenanceKicksAndRefusesAllButOps() throws Exception {
		enable("");
		loginOp("Admin");
		server.login("Bob", "127.0.0.1");
		server.dispatchCommand(server.player("Admin"), "maintenance");
		assertSeen("kick Bob: The server is in maintenance", "Maintenance Mode On");
		server.login("Carl", "127.0.0.1");
		assertSeen("refused Carl: The server is in maintenance");
		loginOp("Op2");
		assertSeen("broadcast: Op2 joined the game");
		server.dispatchCommand(server.player("Admin"), "maintenance");
		server.login("Carl", "127.0.0.1");
		assertSeen("Maintenance Mode Off", "broadcast: Carl joined the game");
		server.dispatchCommand(server.getConsoleSender(), "maintenance");
		assertSeen("console: [AntiBotUltra] Maintenance Mode On");
	}

	@Test
	void listNameIsHidden() throws Exception {
		enable("NAMEOBFUSCATOR: true\n");
		server.login("Bob", "127.0.0.1");
		assertSeen("server: list name of Bob set to TopSecret");
	}

	@Test
	void sensibilityIsSetAndSaved() throws Exception {
		enable("");
		loginOp("Admin");
		String[][] cases = { { "sensibility low", "4" }, { "sensibility medium", "3" }, { "sensibility high", "2" },
				{ "sensibility off", "100" }, { "manual 7", "7" } };
		for (String[] c : cases) {
			server.dispatchCommand(server.player("Admin"), c[0]);
			// The save writes one key per line, and the trailing newline keeps, for example,
			// SENSIBILITY: 4 from matching SENSIBILITY: 40.
			assertTrue(read(CONFIG.getPath()).contains("SENSIBILITY: " + c[1] + "\n"), c[0]);
		}
		server.dispatchCommand(server.player("Admin"), "sensibility");
		server.dispatchCommand(server.player("Admin"), "manual");
		assertSeen("to Admin: /sensibility <off,low,medium,high>", "to Admin: /manual <Integer>");
	}

	@Test
	void reloadTakesTheEditedFile() throws Exception {
		enable("");
		loginOp("Admin");
		// This edits the saved text directly, so it relies on the defaults writing WELCOMEMSG:
		// true in exactly that form. If the replace finds nothing, the reload changes nothing and
		// the last check fails.
		Files.write(CONFIG.toPath(), read(CONFIG.getPath()).replace("WELCOMEMSG: true", "WELCOMEMSG: false").getBytes(StandardCharsets.UTF_8));
		server.dispatchCommand(server.player("Admin"), "abureload");
		assertSeen("Configuration Reloaded!");
		server.login("Bob", "127.0.0.1");
		assertFalse(seen().contains("to Bob: This server is protected"), seen());
	}

	@Test
	void infoCommandAnswers() throws Exception {
		enable("");
		loginOp("Admin");
		server.dispatchCommand(server.player("Admin"), "antibotultra");
		assertSeen("to Admin: Version: 6.4");
	}

	@Test
	void proxyCheckRefusesFlaggedAddress() throws Exception {
		HttpServer lookup = ProxyLookup.start(0, Arrays.asList("198.51.100.9"));
		try {
			// These standard JDK properties send plain HTTP URL connections through the given host
			// and port, so the plug-in's lookups reach the local lookup server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(lookup.getAddress().getPort()));
			enable("CHECKPROXY: true\n");
			server.login("Bad", "198.51.100.9");
			server.login("Good", "203.0.113.7");
			loginOp("Admin");
			assertSeen("refused Bad: You are using a proxy!", "broadcast: Good joined the game",
					"to Admin: [AntiBotUltra] CHECKPROXY is enabled");
			// Nothing ever accepts on this socket, so a connection gets no reply, and a lookup
			// with no time limit would block the login here.
			try (ServerSocket silent = new ServerSocket(0)) {
				System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
				// Fails the test if the login has not returned within 20 seconds, and runs the
				// login on another thread so that a hung call cannot stall the run.
				assertTimeoutPreemptively(Duration.ofSeconds(20), () -> server.login("Slow", "203.0.113.8"));
			}
			assertSeen("broadcast: Slow joined the game");
		} finally {
			lookup.stop(0);
			// System properties are global to the JVM, so they are cleared even on failure to keep
			// later tests off this port.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
