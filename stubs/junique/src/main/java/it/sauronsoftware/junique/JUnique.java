// Stand-in for JUnique (it.sauronsoftware.junique), which no registry serves: only the members the program calls.
package it.sauronsoftware.junique;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * One lock per id for the user's processes, held for the JVM's life. The holder listens on a
 * loopback port, written beside the lock file, through which later processes send it messages.
 */
public class JUnique {

	private static final Path DIR = Paths.get(System.getProperty("user.home"), ".junique");

	/**
	 * Locks held by this JVM, by id, kept reachable so that they last as long as it. Checked before
	 * opening the file again, since closing any channel on it would drop this process's lock.
	 */
	private static final Map<String, FileLock> LOCKS = new HashMap<>();

	private static Path file(String id, String ext) {
		return DIR.resolve(id.replaceAll("[^A-Za-z0-9._-]", "_") + ext);
	}

	/**
	 * Takes the lock for the id; messages sent for it from then on go to the handler.
	 */
	public static synchronized void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
		if (LOCKS.containsKey(id)) {
			throw new AlreadyLockedException(id);
		}
		try {
			Files.createDirectories(DIR);
			FileChannel channel = FileChannel.open(file(id, ".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			FileLock lock = channel.tryLock();
			if (lock == null) {
				channel.close();
				throw new AlreadyLockedException(id);
			}
			LOCKS.put(id, lock);
			ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			Files.writeString(file(id, ".port"), String.valueOf(server.getLocalPort()));
			Thread listener = new Thread(() -> {
				while (true) {
					try (Socket socket = server.accept()) {
						String message = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
						String answer = handler.handle(message);
						if (answer != null) {
							Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
							out.write(answer + "\n");
							out.flush();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, "JUnique-" + id);
			listener.setDaemon(true);
			listener.start();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sends a message to the process holding the lock for the id.
	 *
	 * @return the handler's answer, or null if there is none or no holder can be reached
	 */
	public static String sendMessage(String id, String message) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(file(id, ".port")).trim()))) {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(message + "\n");
			out.flush();
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
