/*
 * Drives ZKAdmin.main end to end against an in-process ZooKeeper server and a GreenMail SMTP
 * server, then checks printed output, node data and received mail. The servers and one ZooKeeper
 * client start once for the class. Before each test the settings file is rewritten, mailboxes are
 * emptied and every top-level node except /zookeeper is deleted and rebuilt. run swaps standard
 * input and output, so the tool's yes/no prompt reads the given answer and its printing can be
 * inspected.
 */
package tenx.tools.zkadmin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.curator.test.TestingServer;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.SimpleLayout;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import tenx.common.utils.CommandLineParser;
import tenx.common.utils.logs.Tracer;

/**
 * Runs ZKAdmin.main as a user does, against a ZooKeeper server and an SMTP server in process, with
 * settings of the test's own. Every test starts from the tree /t -> /t/a -> /t/a/b.
 */
class ZKAdminTest {

	private static final String FROM = "zkadmin@company.example";
	private static final String PASSWORD = "secret";
	private static TestingServer zkServer;
	private static GreenMail mail;
	private static ZooKeeper zk;
	private static Path configDir;

	@BeforeAll
	static void startServers() throws Exception {
		zkServer = new TestingServer();
		// The user's login matches FROM and PASSWORD, so the tool's SMTP login succeeds only with
		// those settings; a different password makes the server refuse the mail.
		mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
				.withConfiguration(GreenMailConfiguration.aConfig().withUser(FROM, PASSWORD));
		mail.start();
		// A separate client the tests use only to set up and inspect nodes; its watcher ignores
		// all events.
		zk = new ZooKeeper(zkServer.getConnectString(), 30000, event -> { });
		configDir = Files.createTempDirectory("zkadmin-config");
	}

	@AfterAll
	static void stopServers() throws Exception {
		zk.close();
		mail.stop();
		zkServer.close();
	}

	@BeforeEach
	void reset() throws Exception {
		// Restores the good mail settings and the config folder property, since some tests
		// overwrite the file or point tenx.config.dir elsewhere.
		writeSettings(FROM, PASSWORD);
		mail.purgeEmailFromAllMailboxes();
		for (String root : zk.getChildren("/", false)) {
			// /zookeeper is the server's own system node and cannot be deleted, so it is skipped.
			if (!root.equals("zookeeper")) {
				ZKUtil.deleteRecursive(zk, "/" + root);
			}
		}
		create("/t", "root");
		create("/t/a", "A");
		create("/t/a/b", "B");
	}

	private static void writeSettings(String from, String password) throws Exception {
		// This is the file ConfigManager loads for the tool; the ZooKeeper address and SMTP port
		// come from the running servers, so they match each run.
		Files.writeString(configDir.resolve("NZookeeper.properties"),
				"common.zk.hosts=" + zkServer.getConnectString() + "\n"
				+ "common.lks.zk.sessionTimeout.milliseconds=30000\n"
				+ "common.utils.mail.host=127.0.0.1\n"
				+ "common.utils.mail.port=" + mail.getSmtp().getPort() + "\n"
				+ "common.utils.mail.from=" + from + "\n"
				+ "common.utils.mail.password.xkcd=" + password + "\n");
		System.setProperty("tenx.config.dir", configDir.toString());
	}

	private static void create(String path, String data) throws Exception {
		zk.create(path, data.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	}

	private static String data(String path) throws Exception {
		return new String(zk.getData(path, false, null));
	}

	/** Runs the tool with the answer on standard input and returns what it printed. */
	private static String run(String answer, String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The trailing newline lets the tool read the answer as one line; each run installs its
		// own input before calling main.
		System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
		System.setOut(new PrintStream(out, true));
		try {
			// Exceptions from main still reach the test, and the finally block restores standard
			// output first.
			ZKAdmin.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	@Test
	void helpNeedsNoPromptSettingsOrMail() throws Exception {
		// Points at a folder that does not exist, so the help output must come out without the
		// settings file being loaded.
		System.setProperty("tenx.config.dir", configDir.resolve("missing").toString());
		// No arguments, -h and -help all count as asking for help.
		for (String[] args : new String[][] { {}, { "-h" }, { "-help" } }) {
			String out = run("", args);
			assertTrue(out.contains("nZookeeper") && out.contains("| Usage:"), out);
			assertFalse(out.contains("Warning:"), out);
		}
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	void anAnswerOtherThanYesDoesNothing() throws Exception {
		run("n", "--delete", "/t");
		assertNotNull(zk.exists("/t", false));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	void alertMailGoesOutBeforeTheOperation() throws Exception {
		// Two mails arrive for one alert because it has one To and one Cc recipient, and GreenMail
		// keeps a copy for each recipient.
		run("Y", "--read", "/t");
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(2, received.length);
		MimeMessage alert = received[0];
		assertEquals("Zookeeper Admin Tool Usage Alert", alert.getSubject());
		assertEquals(FROM, alert.getFrom()[0].toString());
		assertEquals("alerts-team@company.example", alert.getHeader("To", ","));
		assertEquals("reviewer@company.example", alert.getHeader("Cc", ","));
		assertArrayEquals(new String[] { "1" }, alert.getHeader("X-Priority"));
		String body = GreenMailUtil.getBody(alert);
		assertTrue(body.contains("User Name :" + System.getProperty("user.name")), body);
		assertTrue(body.contains("CommandLine arguments :--read /t"), body);
	}

	@Test
	void readPrintsTheNodeData() throws Exception {
		assertTrue(run("y", "--read", "/t/a").endsWith("\nA\n"));
		zk.create("/t/none", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		// A node created with null data reads back as an empty line, so the output ends right
		// after the prompt line.
		assertTrue(run("y", "--read", "/t/none").endsWith("[y-yes/n-no]\n\n"));
	}

	@Test
	void listPrintsOneTabMoreEachLevel() throws Exception {
		assertTrue(run("y", "--list", "/t").endsWith("\nt\n\ta\n\t\tb\n\n"));
	}

	@Test
	void treePrintsBracketedNames() throws Exception {
		// Each level adds one tab before its bracketed name, and each name is followed by blank
		// lines.
		assertTrue(run("y", "--tree", "/t").endsWith("\n---[t]\n\n\n\t---[a]\n\n\n\t\t---[b]\n\n\n\n"));
	}

	@Test
	void deleteRemovesTheSubtree() throws Exception {
		run("y", "--delete", "/t");
		assertNull(zk.exists("/t", false));
	}

	@Test
	void writeStoresTheParsedJson() throws Exception {
		Path file = configDir.resolve("data.json");
		Files.writeString(file, "{ \"state\" : [1, 2] }");
		// The file's JSON is parsed and stored in compact form, so the spacing in the file is not
		// kept.
		run("y", "--write", "/t/a", "--data", file.toString());
		assertEquals("{\"state\":[1,2]}", data("/t/a"));
	}

	@Test
	void writeOfBadDataIsReportedAndChangesNothing() throws Exception {
		Path file = configDir.resolve("bad.json");
		// Valid JSON, but an array rather than an object, and it counts as invalid data just as an
		// unreadable file does.
		Files.writeString(file, "[1, 2]");
		assertTrue(run("y", "--write", "/t/a", "--data", file.toString()).contains("Invalid data!!"));
		assertTrue(run("y", "--write", "/t/a", "--data", "/no/such/file").contains("Invalid data!!"));
		assertEquals("A", data("/t/a"));
	}

	@Test
	void createMakesTheNodeAndItsAncestors() throws Exception {
		run("y", "--create", "/n/m", "--data", "text");
		assertEquals("text", data("/n/m"));
		// --data with no following argument has a null value, and the node is created with empty
		// data.
		run("y", "--create", "/n/empty", "--data");
		assertEquals("", data("/n/empty"));
	}

	@Test
	void createKeepsTheCaseAndAncestorsCanBeRead() throws Exception {
		String out = run("y", "--create", "/Mixed/Case", "--data", "x");
		assertFalse(out.contains("Error in creating"), out);
		assertEquals("x", data("/Mixed/Case"));
		// Ancestors made along the way hold no data, so reading /Mixed prints an empty line.
		assertTrue(run("y", "--read", "/Mixed").endsWith("\n\n"));
	}

	@Test
	void usageWhenNoOptionIsActedOn() throws Exception {
		// --write without --data is not acted on, so usage is printed without the help banner and
		// the node stays unchanged.
		String out = run("y", "--write", "/t/a");
		assertTrue(out.contains("| Usage:") && !out.contains("nZookeeper"), out);
		assertEquals("A", data("/t/a"));
	}

	@Test
	void readWinsOverDelete() throws Exception {
		assertTrue(run("y", "--delete", "/t", "--read", "/t").endsWith("\nroot\n"));
		assertNotNull(zk.exists("/t", false));
	}

	@Test
	void emptyMailSettingsThrowBeforeMailOrZooKeeper() throws Exception {
		writeSettings("", PASSWORD);
		// An empty sender or password fails the argument check before any mail is sent or any node
		// is touched.
		Exception e = assertThrows(IllegalArgumentException.class, () -> run("y", "--delete", "/t"));
		assertEquals("please set Utils mail related propertie in config file", e.getMessage());
		writeSettings(FROM, "");
		assertThrows(IllegalArgumentException.class, () -> run("y", "--delete", "/t"));
		assertNotNull(zk.exists("/t", false));
		assertEquals(0, mail.getReceivedMessages().length);
	}

	@Test
	void refusedMailLeavesZooKeeperUntouched() throws Exception {
		// The SMTP server refuses the login; the tool reports it and skips the delete.
		writeSettings(FROM, "wrong");
		assertTrue(run("y", "--delete", "/t").contains("Failed to send alert mail...try again!!"));
		assertNotNull(zk.exists("/t", false));
	}

	@Test
	void missingOrEmptyPathThrows() throws Exception {
		Exception e = assertThrows(Exception.class, () -> run("y", "--list", "/nope"));
		assertEquals("No such path exist in zookeepr", e.getMessage());
		e = assertThrows(IllegalArgumentException.class, () -> run("y", "--read"));
		assertEquals("zk node path can not be null or empty!!!", e.getMessage());
	}

	@Test
	void zkNodeReadsAndClearsTheWholeSubtree() throws Exception {
		ZkNode root = new ZkNode("/t", "NZookeeper", false);
		// ReadData(true) loads the children as well, so the grandchild's data can be reached
		// through GetChildren.
		root.ReadData(true);
		ZkNode a = root.GetChildren().get(0);
		assertEquals("a", a.GetName());
		assertEquals("B", a.GetChildren().get(0).GetData());
		// ClearData(true) empties the data of every node in the subtree and leaves the nodes in
		// place.
		root.ClearData(true);
		assertEquals("", data("/t") + data("/t/a") + data("/t/a/b"));
	}

	@Test
	void zkNodeLogsThroughTheRegisteredLoggers() throws Exception {
		StringWriter log = new StringWriter();
		// Captures log4j output for this logger name, then registers the same name with Tracer so
		// that ZkNode's messages reach the writer.
		org.apache.log4j.Logger.getLogger("tenx.logging.Default").addAppender(new WriterAppender(new SimpleLayout(), log));
		Tracer.putLogger(LoggerFactory.getLogger("tenx.logging.Default"));
		new ZkNode("/logged/node", "NZookeeper", true);
		assertTrue(log.toString().contains("Created zk node: /logged/node"), log.toString());
	}

	@Test
	void commandLineKeysAndValues() {
		// --data comes last with nothing after it, and -h is followed by another option, so both
		// map to null; /a is a value, not a key.
		CommandLineParser clp = new CommandLineParser(new String[] { "-h", "--read", "/a", "--data" });
		assertFalse(clp.noArguments());
		assertTrue(clp.containsKey("h") && clp.containsKey("data"));
		assertNull(clp.getValue("h"));
		assertNull(clp.getValue("data"));
		assertEquals("/a", clp.getValue("read"));
		assertFalse(clp.containsKey("a"));
		assertTrue(new CommandLineParser(new String[0]).noArguments());
	}
}
