/*
 * Stand-in for Pd for Android's PdBase, which no registry here serves: only the members that the
 * app calls. The engine is Debian's Pure Data: openPatch starts "pd -nogui -noaudio" on the patch
 * beside bridge.pd, which links it with this class over loopback TCP.
 */
package org.puredata.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class PdBase {

	private static Process pd;
	private static Socket socket;
	private static Writer out;
	private static volatile PdListener receiver;
	private static volatile boolean audio;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(PdBase::close));
	}

	private PdBase() {
	}

	public static void setReceiver(PdListener listener) {
		receiver = listener;
	}

	/** While audio is off, as when the audio thread stops, nothing from the engine reaches the receiver. */
	public static void computeAudio(boolean on) {
		audio = on;
	}

	public static synchronized void sendFloat(String recv, float x) {
		send(recv + " " + x);
	}

	public static synchronized void sendBang(String recv) {
		send(recv);
	}

	private static void send(String message) {
		// Before a patch is open no receiver exists and the message is dropped, as in Pd.
		if (out == null) {
			return;
		}
		try {
			out.write(message + ";\n");
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	/** One engine at a time: the patch opened last replaces the engine that ran before. */
	public static synchronized void openPatch(String path) throws IOException {
		File patch = new File(path);
		if (!patch.isFile()) {
			throw new FileNotFoundException(path);
		}
		close();
		File bridge = File.createTempFile("pdbridge", ".pd");
		bridge.deleteOnExit();
		try (InputStream in = PdBase.class.getResourceAsStream("bridge.pd");
				ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Files.copy(in, bridge.toPath(), StandardCopyOption.REPLACE_EXISTING);
			server.setSoTimeout(10000);
			pd = new ProcessBuilder("pd", "-nogui", "-noaudio", "-noprefs",
					"-send", "pdbridge-port " + server.getLocalPort(),
					"-open", bridge.getPath(), "-open", patch.getPath()).inheritIO().start();
			socket = server.accept();
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader lines = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread(() -> receive(lines), "pd-receive");
			reader.setDaemon(true);
			reader.start();
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/** Each line from the bridge is "source value;". */
	private static void receive(BufferedReader in) {
		try {
			for (String line; (line = in.readLine()) != null;) {
				String[] atoms = line.replace(";", "").trim().split(" ");
				PdListener listener = receiver;
				if (audio && listener != null && atoms.length == 2) {
					listener.receiveFloat(atoms[0], Float.parseFloat(atoms[1]));
				}
			}
		} catch (IOException e) {
			// the engine is gone: nothing more arrives
		}
	}

	private static synchronized void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		if (pd != null) {
			pd.destroy();
		}
		pd = null;
		socket = null;
		out = null;
	}
}
