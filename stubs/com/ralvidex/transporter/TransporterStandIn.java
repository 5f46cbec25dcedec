/* Stand-in for a transporter (the agent on the machines that hold disks, hypervisors and tape devices),
 * which can't be had here: a small server that speaks the plug-in's protocol on this machine and answers
 * from what it is given. Tape devices come from its command line, backups from a properties file, and
 * transfers copy local files. Framing as ProtobufUtils; plain TCP, or TLSv1.2 with a PKCS12 keystore.
 *
 * TransporterStandIn [--host H] [--port P] [--keystore FILE --storepass PASS] [--key HEX]
 *     [--drive NAME:SERIAL:PATH]... [--library NAME:SERIAL:PATH[:DRIVE:SERIAL:PATH,...]]... [--backups FILE]
 * A backups file holds BACKUP.POINT.disk.DISK_UUID=DISK and BACKUP.POINT.folder.FOLDER_UUID=TABLE lines. */
package com.ralvidex.transporter;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.commons.codec.binary.Hex;

public class TransporterStandIn implements Closeable {
	private static final int SECTOR = 512;
	private static final int CHUNK = 1 << 20;
	private static final DataChannelAvailabilityChecker CHECKER = new DataChannelAvailabilityChecker() {
	};

	private final ServerSocket server;
	private final byte[] key;
	private final List<Status.TapeDrive> drives;
	private final List<Status.TapeLibrary> libraries;
	private final Properties backups = new Properties();
	private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		TransporterStandIn standIn = start(args);
		System.out.println("Transporter stand-in listening on " + standIn.server.getInetAddress().getHostAddress()
				+ ":" + standIn.getPort());
	}

	public static TransporterStandIn start(String... args) throws Exception {
		String host = "localhost", keystore = null, storepass = "";
		int port = 0;
		List<Status.TapeDrive> drives = new ArrayList<>();
		List<Status.TapeLibrary> libraries = new ArrayList<>();
		String backups = null;
		byte[] key = null;
		for (int i = 0; i < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
				case "--host": host = value; break;
				case "--port": port = Integer.parseInt(value); break;
				case "--keystore": keystore = value; break;
				case "--storepass": storepass = value; break;
				case "--key": key = Hex.decodeHex(value); break;
				case "--drive": drives.add(drive(value)); break;
				case "--library": libraries.add(library(value)); break;
				case "--backups": backups = value; break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		ServerSocket server;
		if (null == keystore) {
			server = new ServerSocket(port, 50, InetAddress.getByName(host));
		} else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				store.load(in, storepass.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, storepass.toCharArray());
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(keys.getKeyManagers(), null, null);
			server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
			((SSLServerSocket) server).setEnabledProtocols(new String[]{"TLSv1.2"});
		}
		TransporterStandIn standIn = new TransporterStandIn(server, key, drives, libraries);
		if (null != backups) {
			try (InputStream in = new FileInputStream(backups)) {
				standIn.backups.load(in);
			}
		}
		Thread acceptor = new Thread(standIn::accept, "stand-in " + standIn.getPort());
		acceptor.start();
		return standIn;
	}

	/** NAME:SERIAL:PATH */
	private static Status.TapeDrive drive(String spec) {
		String[] parts = spec.split(":", 3);
		return Status.TapeDrive.newBuilder().setName(parts[0]).setSerial(parts[1]).setPath(parts[2]).build();
	}

	/** NAME:SERIAL:PATH[:DRIVE:SERIAL:PATH,...] */
	private static Status.TapeLibrary library(String spec) {
		String[] parts = spec.split(":", 4);
		Status.TapeLibrary.Builder library = Status.TapeLibrary.newBuilder().setName(parts[0]).setSerial(parts[1])
				.setPath(parts[2]);
		for (String drive : parts.length > 3 ? parts[3].split(",") : new String[0])
			library.addDrives(drive(drive));
		return library.build();
	}

	private TransporterStandIn(ServerSocket server, byte[] key, List<Status.TapeDrive> drives,
			List<Status.TapeLibrary> libraries) {
		this.server = server;
		this.key = key;
		this.drives = drives;
		this.libraries = libraries;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread connection = new Thread(() -> serve(socket));
				connection.setDaemon(true);
				connection.start();
			} catch (IOException ex) {
				if (!server.isClosed())
					System.err.println("Accept failed: " + ex);
			}
		}
	}

	private void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				final Request request;
				try {
					request = ProtobufUtils.decodeToProtobufRequest(ProtobufUtils.readProtobufDataFromInputStream(in, CHECKER));
				} catch (EOFException eof) {
					return;
				}
				Command command = Command.of(request.getCommand());
				System.out.println("Request " + request.getId() + ": " + command);
				if (null != key && !Arrays.equals(request.getToken().toByteArray(),
						ProtobufRequestUtils.token(request.getId(), request.getCommand(), key))) {
					send(out, failed(request.getId(), "ACCESS_DENIED", "Request token mismatch"));
				} else if (Command.CANCEL == command) {
					running.getOrDefault(request.getId(), new AtomicBoolean()).set(true);
				} else if (Command.PROXY_CONNECT == command) {
					relay(socket, request, out);
					return;
				} else {
					Thread worker = new Thread(() -> handle(request, command, out));
					worker.setDaemon(true);
					worker.start();
				}
			}
		} catch (IOException ex) {
			System.err.println("Connection ended: " + ex);
		}
	}

	private void handle(Request request, Command command, OutputStream out) {
		try {
			switch (null == command ? Command.CANCEL : command) {
				case DISCOVER_DEVICES:
					send(out, status(request.getId(), Status.State.IN_PROGRESS).setPercent(0));
					send(out, status(request.getId(), Status.State.COMPLETED).setPercent(100).addAllDrives(drives)
							.addAllLibraries(libraries));
					break;
				case BACKUP:
				case COPY:
				case RECOVER:
				case REPLICATE:
					transfer(request, out);
					break;
				case READ_BACKUP:
					send(out, readBackup(request));
					break;
				case DELETE_BASE:
				case SYNC_BASES:
				case PREPARE_SSBE:
					send(out, status(request.getId(), Status.State.COMPLETED));
					break;
				default:
					send(out, failed(request.getId(), "TRANSPORTER_PROTOCOL_ERROR", "Unknown command " + request.getCommand()));
			}
		} catch (IOException ex) {
			try {
				send(out, failed(request.getId(), "TRANSPORTER_DATA_TRANSFER_ERROR", ex.toString()));
			} catch (IOException ignore) {
				System.err.println("Cannot answer " + request.getId() + ": " + ex);
			}
		}
	}

	/** Copies each disk pair from its sector on, reads each folder pair; the cleanup mode only completes. */
	private void transfer(Request request, OutputStream out) throws IOException {
		AtomicBoolean cancelled = new AtomicBoolean();
		running.put(request.getId(), cancelled);
		try {
			if (PrimaryProtocolExtender.cleanupOperationMode() != (request.getFlags() & PrimaryProtocolExtender.OPERATION_MODE_MASK)) {
				for (Request.DisksPair pair : request.getDisksList()) {
					Path source = Paths.get(pair.getSrcPath());
					if (!Files.isRegularFile(source)) {
						send(out, failed(request.getId(), "TRANSPORTER_SOURCE_OBJECT_MISSING", "No source " + source));
						return;
					}
					if (!copy(request.getId(), pair, source, cancelled, out)) {
						send(out, failed(request.getId(), "STOPPED", "Cancelled"));
						return;
					}
				}
				for (Request.FoldersPair pair : request.getFoldersList()) {
					Path folder = Paths.get(pair.getSrcPath());
					if (!Files.isDirectory(folder)) {
						send(out, failed(request.getId(), "TRANSPORTER_SOURCE_OBJECT_MISSING", "No folder " + folder));
						return;
					}
					long size = 0;
					try (Stream<Path> files = Files.walk(folder)) {
						for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
							size += Files.size(file);
					}
					send(out, progress(request.getId(), pair.getTag(), 0, size, UUID.randomUUID().toString()));
				}
			}
			send(out, status(request.getId(), Status.State.COMPLETED));
		} finally {
			running.remove(request.getId());
		}
	}

	private boolean copy(String id, Request.DisksPair pair, Path source, AtomicBoolean cancelled, OutputStream out)
			throws IOException {
		long sector = pair.getSector();
		try (FileChannel in = FileChannel.open(source);
			 FileChannel target = pair.hasDstPath() ? FileChannel.open(Paths.get(pair.getDstPath()),
					 StandardOpenOption.CREATE, StandardOpenOption.WRITE) : null) {
			ByteBuffer buffer = ByteBuffer.allocate(CHUNK);
			int read;
			while (0 < (read = in.read(buffer.clear(), sector * SECTOR))) {
				if (cancelled.get())
					return false;
				buffer.flip();
				while (null != target && buffer.hasRemaining())
					target.write(buffer, sector * SECTOR + buffer.position());
				sector += (read + SECTOR - 1) / SECTOR;
				send(out, progress(id, pair.getTag(), sector, read, null));
			}
		}
		send(out, progress(id, pair.getTag(), sector, 0, UUID.randomUUID().toString()));
		return true;
	}

	/** The recovery points of the named backup, narrowed to the named point; no backup when it is unknown. */
	private Status.Builder readBackup(Request request) {
		Request.BackupInfo info = request.getTarget().getBackup();
		Map<String, Status.RecoveryPoint.Builder> points = new TreeMap<>();
		boolean known = false;
		for (String name : backups.stringPropertyNames()) {
			String[] parts = name.split("\\.", 4);
			if (4 != parts.length || !parts[0].equals(info.getId()))
				continue;
			known = true;
			if (info.hasRecoveryPoint() && !info.getRecoveryPoint().equals(parts[1]))
				continue;
			Status.RecoveryPoint.Builder point = points.computeIfAbsent(parts[1],
					id -> Status.RecoveryPoint.newBuilder().setId(id));
			if ("disk".equals(parts[2]))
				point.addDisks(Status.RecoveryPoint.DiskHint.newBuilder().setUuid(parts[3]).setDisk(backups.getProperty(name)));
			else
				point.addFolders(Status.RecoveryPoint.FolderHint.newBuilder().setUuid(parts[3]).setFolder(backups.getProperty(name)));
		}
		Status.Builder status = status(request.getId(), Status.State.COMPLETED);
		if (known) {
			Status.Backup.Builder backup = Status.Backup.newBuilder().setId(info.getId());
			points.values().forEach(backup::addPoints);
			status.setBackup(backup);
		}
		return status;
	}

	/** Connects on to the host and port the request names, then relays bytes both ways. */
	private void relay(Socket socket, Request request, OutputStream out) throws IOException {
		Request.ProxyEndpoint endpoint = request.getProxy(0);
		final Socket next;
		try {
			next = new Socket(endpoint.getHost(), endpoint.getPort());
		} catch (IOException ex) {
			send(out, failed(request.getId(), "TRANSPORTER_PROXY_HOST_CONNECTION", ex.toString()));
			return;
		}
		try (next) {
			send(out, status(request.getId(), Status.State.COMPLETED));
			Thread back = new Thread(() -> pipe(next, socket));
			back.setDaemon(true);
			back.start();
			pipe(socket, next);
			back.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException ignore) {
			// either side closed
		}
	}

	private static Status.Builder status(String id, Status.State state) {
		return Status.newBuilder().setId(id).setState(state);
	}

	private static Status.Builder failed(String id, String reason, String message) {
		return status(id, Status.State.FAILED).setFailureReason(reason).setMessage(message);
	}

	private static Status.Builder progress(String id, int tag, long nextSector, long copied, String newBaseId) {
		Status.DiskProgress.Builder progress = Status.DiskProgress.newBuilder().setTag(tag).setNextSector(nextSector)
				.setBytesCopied(copied).setDone(null != newBaseId);
		if (null != newBaseId)
			progress.setNewBaseId(newBaseId);
		return status(id, Status.State.IN_PROGRESS).addProgress(progress);
	}

	private static void send(OutputStream out, Status.Builder status) throws IOException {
		synchronized (out) {
			out.write(ProtobufUtils.encodeToByteArray(status.build()));
			out.flush();
		}
	}
}
