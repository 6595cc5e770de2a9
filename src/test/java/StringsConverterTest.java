/*
 * Checks StringsConverter's two entry points on temporary files. main drops comments, turns %i
 * into %d and iOS into Android, escapes & and < and writes the input name plus .strings.xml.
 * mainAlt reads UTF-16 and writes the input name plus .android, with bare newlines and no final
 * one. It escapes apostrophes in values and makes keys safe as names, so Don't go? becomes
 * Dont_go_Question.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringsConverterTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void mainWritesStringsXmlBesideTheInput() throws Exception {
		File in = mFolder.newFile("Some.strings");
		Files.write(in.toPath(), "/* comment */\n\"title\" = \"Hello %i on iOS\";\n\"amp\" = \"Tom & Jerry <3\";\n".getBytes(StandardCharsets.UTF_8));
		StringsConverter.main(new String[] { in.getPath() });
		// main ends every line with the platform separator, so the expected text is built with it.
		String eol = System.lineSeparator();
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + eol + "<resources>" + eol
				+ "<string name=\"title\">Hello %d on Android</string>" + eol
				+ "<string name=\"amp\">Tom &amp; Jerry &lt;3</string>" + eol + "</resources>" + eol,
				new String(Files.readAllBytes(new File(in.getPath() + ".strings.xml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void mainAltReadsUtf16AndWritesAndroidFile() throws Exception {
		File in = mFolder.newFile("Some.strings");
		Files.write(in.toPath(), "\"Don't go?\" = \"It's late\";\n\"bye\"=\"Hi & bye\";\n".getBytes(StandardCharsets.UTF_16));
		StringsConverter.mainAlt(new String[] { in.getPath() });
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n<string name=\"Dont_go_Question\">It\\'s late</string>\n<string name=\"bye\">Hi &amp; bye</string>\n</resources>",
				new String(Files.readAllBytes(new File(in.getPath() + ".android").toPath()), StandardCharsets.UTF_8));
	}
}
