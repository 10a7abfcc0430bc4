/*
 * Drains one process stream on its own thread and prints each line with a type prefix. When a
 * keyword is given, it also pulls a value out of matching lines into response. Callers start the
 * thread, join it and then read getResponse. Each later matching line overwrites response, so the
 * last match wins.
 */
package lannotor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

public class StreamGrabber extends Thread {
	InputStream is;
	String type;
	/**
	 * A null or empty keyword turns the search off, leaving response null.
	 */
	String keyword;
	String response;

	StreamGrabber(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	StreamGrabber(InputStream is, String type, String keyword) {
		this.is = is;
		this.type = type;
		this.keyword = keyword;
	}

	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				if (!StringUtils.isEmpty(keyword)) {
					findResponseByKeyword(line, keyword);
				}
				// With type "OUTPUT", for example, the line "done" prints as OUTPUT>done.
				System.out.println(type + ">" + line);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void findResponseByKeyword(String line, String keyword) {
		switch (keyword) {
		case WindowsNasManager.DRIVE:
			// Takes the text after the keyword up to and including the last colon (the drive letter)
			if (line.contains(keyword)) {
				// For "Drive Z: is now connected", the start is 0+5=5 and the end is 7+1=8, giving
				// " Z:", which trims to "Z:". With no colon the end is 0, so substring throws,
				// which the IOException handler does not catch.
				response = line.substring(line.indexOf(keyword) + keyword.length(), line.lastIndexOf(':') + 1);
				setResponse(response.trim());
			}
			break;
		}
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
