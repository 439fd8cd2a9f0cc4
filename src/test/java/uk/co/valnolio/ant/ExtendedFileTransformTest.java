/*
 * Drives the transform task through Ant itself, as its users would. Each test gets a fresh
 * temporary work directory seeded with two JS and two CSS files. It loads transform-test.xml into
 * a new Project, sets properties, and runs a named target. It then checks the rewritten JSPs, the
 * rolled-up files, the recorded project properties and the static.properties file. One test calls
 * generateFilename directly and checks the timestamped name it returns.
 */
package uk.co.valnolio.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.pelrelia.exceptions.PersistException;

/**
 * Runs the task the way its users do: a build file with a taskdef, loaded and executed by Ant.
 */
class ExtendedFileTransformTest {

	/**
	 * Base URL that the output carries when a test sets no baseurl property; tests that set one
	 * use HTTPS_URL.
	 */
	private static final String URL = "http://static.example.com/";
	private static final String HTTPS_URL = "https://static.example.com/";
	/**
	 * The rolled-up files are expected to end each copied source with the platform separator
	 * rather than "\n".
	 */
	private static final String NL = System.lineSeparator();

	/**
	 * JUnit makes a new directory for each test, so files written by one test never reach another.
	 */
	@TempDir
	Path work;

	private Project project;

	@BeforeEach
	void setUp() throws IOException {
		write("static/js/a.js", "var a;\n");
		write("static/js/b.js", "var b;\n");
		write("static/css/a.css", "a {}\n");
		write("static/css/b.css", "b {}\n");
		project = new Project();
		project.init();
		project.setProperty("work", work.toString());
		// The work property is set before the build file is parsed, and the file is read from the
		// test classpath.
		ProjectHelper.configureProject(project, new File(getClass().getResource("/transform-test.xml").getFile()));
	}

	/**
	 * The concatenate flag picks one tag per listed file (false) or one generated file per include
	 * line (true), as the two transform tests show.
	 */
	private void run(String target, boolean concatenate) {
		project.setProperty("concatenate", String.valueOf(concatenate));
		project.executeTarget(target);
	}

	private void write(String path, String content) throws IOException {
		Path file = work.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(work.resolve(path)), StandardCharsets.UTF_8);
	}

	private Properties propertiesFile() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(work.resolve("static.properties"))) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	void rewritesIncludeLinesAndLeavesOtherJspsAlone() throws IOException {
		// A path wrapped in @ is treated like a bare one, and the expected output has no tag for
		// the trailing bare "a.css".
		write("jsp/index.jsp", "<head>\n  @IncludeJS js/a.js @js/b.js@\n\t@IncludeCSS css/a.css a.css\n</head>\n");
		write("jsp/plain.jsp", "<p>\r\nno includes\r\n");
		project.setProperty("baseurl", HTTPS_URL);

		run("transform", false);

		assertEquals("<head>\n"
				+ "<SCRIPT type='text/javascript' src='" + HTTPS_URL + "js/@a.js@' ></script>\n"
				+ "<SCRIPT type='text/javascript' src='" + HTTPS_URL + "js/@b.js@' ></script>\n\n"
				+ "<LINK href='" + HTTPS_URL + "css/@a.css@' type=text/css rel=stylesheet>\n\n"
				+ "</head>\n", read("jsp/index.jsp"));
		// A JSP with no include lines, CRLF endings included, must come back byte for byte.
		assertEquals("<p>\r\nno includes\r\n", read("jsp/plain.jsp"));
	}

	@Test
	void rollsUpEachIncludeLineIntoAGeneratedFile() throws IOException {
		write("jsp/index.jsp", "@IncludeJS js/b.js js/a.js\n@IncludeCSS css/a.css css/b.css\n");
		project.setProperty("baseurl", HTTPS_URL);

		run("transform", true);

		String jsp = read("jsp/index.jsp");
		// Generated names are main plus digits, and the two groups are used to read the files
		// back.
		Matcher m = Pattern.compile("<SCRIPT type='text/javascript' src='" + HTTPS_URL + "js/@(main\\d+\\.js)@' ></script>\n\n"
				+ "<LINK href='" + HTTPS_URL + "css/@(main\\d+\\.css)@' type=text/css rel=stylesheet>\n")
				.matcher(jsp);
		assertTrue(m.matches(), jsp);
		// Contents follow listing order, b before a, not name order.
		assertEquals("var b;\n" + NL + "var a;\n" + NL, read("static/js/" + m.group(1)));
		assertEquals("a {}\n" + NL + "b {}\n" + NL, read("static/css/" + m.group(2)));
		// The generated files are recorded like the others.
		assertEquals(m.group(1), project.getProperty(m.group(1)));
		assertEquals(m.group(2), propertiesFile().getProperty(m.group(2)));
		// A listed file that is missing fails the build.
		write("jsp/missing.jsp", "@IncludeJS js/missing.js\n");
		// missing.jsp is added after the first run, so this second run fails the whole target.
		assertThrows(BuildException.class, () -> run("transform", true));
	}

	@Test
	void recordsStaticFilesWithoutJspFileset() throws IOException {
		write("static.properties", "old=entry\n");
		// The preset value must survive, while the properties file still gets its own a.css entry.
		project.setProperty("a.css", "kept");

		run("static-only", false);

		assertEquals("a.js", project.getProperty("a.js"));
		assertEquals("kept", project.getProperty("a.css"));
		Properties properties = propertiesFile();
		// The pre-existing entry remains, so the file is merged rather than replaced.
		assertEquals("entry", properties.getProperty("old"));
		assertEquals("a.css", properties.getProperty("a.css"));
		assertEquals("b.js", properties.getProperty("b.js"));
		assertEquals(URL, properties.getProperty("baseurl"));
		// A properties file that can't be written fails the build.
		project.setProperty("propertiesfile", work.resolve("missing/static.properties").toString());
		// The parent directory does not exist, so writing fails.
		assertThrows(BuildException.class, () -> run("static-only", false));
	}

	@Test
	void generateFilenameAddsTimestampAndNumber() throws PersistException {
		// Fourteen digits, day first, in GMT, matching the stamp inside the generated name.
		SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		ExtendedFileTransform transform = new ExtendedFileTransform();

		// Taking the time on both sides of the call covers a second boundary crossed during it.
		String before = format.format(new Date());
		String name = transform.generateFilename("main.css");
		String after = format.format(new Date());

		Matcher m = Pattern.compile("main(\\d{14})(\\d{1,5})\\.css").matcher(name);
		assertTrue(m.matches(), name);
		assertTrue(m.group(1).equals(before) || m.group(1).equals(after), name);
		// A name with no extension is rejected.
		assertThrows(PersistException.class, () -> transform.generateFilename("main"));
	}

	@Test
	void badIncludeLineLeavesThatJspAndRewritesTheOthers() throws IOException {
		// The second include is not at the start of its line, which makes this JSP invalid.
		String bad = "@IncludeJS js/a.js\n<!-- @IncludeCSS css/a.css -->\n";
		write("jsp/bad.jsp", bad);
		write("jsp/good.jsp", "@IncludeJS js/a.js\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Stdout is captured to check the reported message, and finally restores it even if the
		// run throws.
		System.setOut(new PrintStream(out, true));
		try {
			run("transform", false);
		} finally {
			System.setOut(stdout);
		}

		// Only the bad JSP is left as it was, and the good one is still rewritten.
		assertEquals(bad, read("jsp/bad.jsp"));
		assertEquals("<SCRIPT type='text/javascript' src='" + URL + "js/@a.js@' ></script>\n\n", read("jsp/good.jsp"));
		assertTrue(out.toString().contains("Couldn't find @IncludeCSS or @IncludeJS at start of line"));
	}
}
