/*
 * Converts a file of key = value string lines into an Android strings resource XML file. main
 * reads args[0] as UTF-8 and writes args[0] + ".strings.xml", keeping each key as written. mainAlt
 * reads UTF-16, writes args[0] + ".android" and rewrites keys into identifier-like names. Both
 * skip lines without '=' and wrap their output in a resources element.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Scanner;

public class StringsConverter {

	public static void main(String[] args) throws IOException {
		String line;
		String eol = System.getProperty("line.separator");

		Scanner fileScanner = new Scanner(new FileInputStream(args[0]), "utf-8");
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(args[0] + ".strings.xml")), "UTF8"));
		
		writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + eol + "<resources>");

		System.out.println("Start!");
		while(fileScanner.hasNextLine())
		{
			line = fileScanner.nextLine();
			System.out.println(line);
			if(line.contains("="))
			{
				// Limit -1 keeps a trailing empty part, so a line ending in '=' gives an empty
				// value. Only the text between the first and second '=' becomes the value: "k" =
				// "a=b"; gives the value a.
				String parts[] = line.trim().replace("\"", "").replace(";", "").replace("%i", "%d").replace("iOS", "Android").split("=", -1);

				// A line like "title" = "Hello %i"; becomes <string name="title">Hello
				// %d</string>; & and < in the value are escaped for XML.
				String newLine = "<string name=\"" + parts[0].trim() + "\">" + parts[1].trim().replace("&", "&amp;").replace("<", "&lt;") + "</string>";
				System.out.println(newLine);
				writer.append(eol + newLine);
			}
		}
		fileScanner.close();
		
		writer.append(eol + "</resources>" + eol);
		writer.close();

	}

	public static void mainAlt(String[] args) throws IOException {
		String line;
		
		Scanner fileScanner = new Scanner(new FileInputStream(args[0]), "utf-16");
		Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(args[0] + ".android")), "UTF8"));
		
		// Uses "\n" rather than the platform separator that main uses.
		writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");

		while(fileScanner.hasNextLine())
		{
			line = fileScanner.nextLine();
			if(line.contains("="))
			{
				String parts[] = line.split("=");
				// Example: "Is it ok?" becomes Is_it_ok_Question. The "\\n" pattern matches a
				// literal backslash followed by n, not a newline.
				parts[0] = parts[0].trim().replace(" ", "_").replace("\\n", "_").replace("-", "_").replace("\"", "").replace(";", "").replace("'", "").replace("/", "").replace("(", "").replace(")", "").replace("?", "_Question");
				// A trimmed value like "Hi"; loses its leading quote and the closing quote and
				// semicolon.
				parts[1] = parts[1].trim().substring(1, parts[1].trim().length() - 2);
				// Apostrophes are escaped because Android resource strings treat an unescaped ' as
				// special; & and < are escaped for XML.
				parts[1] = parts[1].replace("&", "&amp;").replace("<", "&lt;").replace("'", "\\'");

				String newLine = "<string name=\"" + parts[0] + "\">" + parts[1].trim() + "</string>";
				System.out.println(newLine);
				writer.append(newLine + "\n");
			}
		}
		fileScanner.close();
		writer.append("</resources>");
		writer.close();

	}

}
