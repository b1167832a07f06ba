// Stand-in for a server's console: loads and enables the plug-in jar it is given, as a server
// does, then turns each typed line into a login, chat, move, quit, command or ticks.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;

public class Console {

	private static final String USAGE = "lines: login <name> [ip], op <name>, chat <name> <text>, move <name>,"
			+ " quit <name>, cmd <name|console> <command> [args], tick <n>";

	public static void main(String[] args) throws Exception {
		Server server = new Server(System.out);
		server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Console.class.getClassLoader()));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split(" +", 3);
			try {
				switch (words[0]) {
				case "login": server.login(words[1], words.length > 2 ? words[2] : "127.0.0.1"); break;
				case "op": server.player(words[1]).setOp(true); break;
				case "chat": server.chat(words[1], words[2]); break;
				case "move": server.move(words[1]); break;
				case "quit": server.quit(words[1]); break;
				case "cmd": server.dispatchCommand(words[1].equals("console") ? server.getConsoleSender() : server.player(words[1]), words[2]); break;
				case "tick": server.getScheduler().tick(Long.parseLong(words[1])); break;
				case "": break;
				default: System.out.println(USAGE);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println(USAGE);
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
	}
}
