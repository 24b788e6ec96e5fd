/*
 * Stand-in for the network element (NE) that CTC logs in to: an HTTP server on 127.0.0.1
 * that holds one launcher jar and answers
 *   GET /getSwVersion          -> the jar's manifest Specification-Version
 *   GET /fs/<name>.<suffix>    -> the jar in the form of each JarTransferEnum.Type suffix
 *                                 (jar, jar.gz, jar.pack, jar.pack.gz), <name> = LAUNCHER
 *                                 with or without an NE fifteenType (LAUNCHER15454, ...)
 * and 404 to anything else.
 *
 * Usage (from the repository root, after "mvn package", which compiles stubs/ with the tests;
 * the Pack200 packer of Commons Compress needs ASM, a test dependency):
 *   mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -cp target/test-classes:target/classes:$(cat target/cp.txt) stubs.NeStub 8080 target/ne/LAUNCHER.jar target/ctcLauncher.jar
 * The third argument, when given, (re)builds the served jar (2nd argument) from that jar (or
 * classes directory) with stubs.StubCtcMain added as its Main-Class. Port 0 takes a free port; the port is printed.
 * The launcher then logs in to 127.0.0.1:8080.
 */
package stubs;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.NETypeEnum;
import com.cisco.ctc.core.download.JarTransferEnum;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.harmony.pack200.Archive;
import org.apache.commons.compress.harmony.pack200.PackingOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public class NeStub {
	public static void main(String[] args) throws Exception {
		File jar = new File(args[1]);
		if (args.length > 2) {
			build(new File(args[2]), jar);
		}
		HttpServer server = start(Integer.parseInt(args[0]), jar);
		System.out.println("NE stand-in on 127.0.0.1:" + server.getAddress().getPort() + " serving " + jar);
	}

	/** Serves the jar on 127.0.0.1:port (0: a free port). */
	public static HttpServer start(int port, File jar) throws Exception {
		Map<String, byte[]> answers = new HashMap<>();
		byte[] plain = Files.readAllBytes(jar.toPath());
		byte[] packed;
		try (JarFile jf = new JarFile(jar)) {
			String version = jf.getManifest().getMainAttributes().getValue(Attributes.Name.SPECIFICATION_VERSION);
			answers.put("/getSwVersion", version.getBytes(StandardCharsets.ISO_8859_1));
			packed = pack(jf);
		}
		for (JarTransferEnum.Type t : JarTransferEnum.Type.values()) {
			byte[] b = t.name().startsWith("PACK200") ? packed : plain;
			if (t.name().contains("GZIP")) {
				b = gzip(b);
			}
			for (NETypeEnum ne : NETypeEnum.values()) {
				answers.put("/fs/" + ClassLoaderEnum.SYSTEM.jarPrefix + ne.fifteenType + '.' + t.uriSuffix, b);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			byte[] b = "GET".equals(ex.getRequestMethod()) ? answers.get(ex.getRequestURI().getPath()) : null;
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (b == null ? 404 : 200));
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(b);
				}
			}
			ex.close();
		});
		server.start();
		return server;
	}

	/**
	 * Copies the launcher (a jar, or the compiled classes directory) into a jar
	 * with stubs.StubCtcMain added as its Main-Class.
	 */
	public static void build(File from, File to) throws IOException {
		String main = StubCtcMain.class.getName().replace('.', '/') + ".class";
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		Map<String, byte[]> entries = new TreeMap<>();
		Manifest m;
		if (from.isDirectory()) {
			Path root = from.toPath();
			try (Stream<Path> files = Files.walk(root)) {
				for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					entries.put(root.relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
				}
			}
			m = new Manifest(new ByteArrayInputStream(entries.get(JarFile.MANIFEST_NAME)));
		} else {
			try (JarFile src = new JarFile(from)) {
				for (Enumeration<JarEntry> en = src.entries(); en.hasMoreElements();) {
					JarEntry e = en.nextElement();
					try (InputStream in = src.getInputStream(e)) {
						entries.put(e.getName(), in.readAllBytes());
					}
				}
				m = src.getManifest();
			}
		}
		entries.remove(JarFile.MANIFEST_NAME);
		try (InputStream in = NeStub.class.getResourceAsStream("/" + main)) {
			entries.put(main, in.readAllBytes());
		}
		m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, StubCtcMain.class.getName());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(to), m)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new JarEntry(e.getKey()));
				out.write(e.getValue());
			}
		}
	}

	/**
	 * Pack200 form of the jar, by the packer of Commons Compress (its Archive, since the
	 * properties of Pack200.newPacker() do not reach its options). Class files pass
	 * whole: the packer's ASM visitor cannot read Java 11+ class files (NestHost).
	 */
	static byte[] pack(JarFile jf) throws Exception {
		PackingOptions po = new PackingOptions();
		po.setGzip(false);
		for (Enumeration<JarEntry> en = jf.entries(); en.hasMoreElements();) {
			String n = en.nextElement().getName();
			if (n.endsWith(".class")) {
				po.addPassFile(n);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Archive(jf, out, po).pack();
		return out.toByteArray();
	}

	static byte[] gzip(byte[] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(b);
		}
		return out.toByteArray();
	}
}
