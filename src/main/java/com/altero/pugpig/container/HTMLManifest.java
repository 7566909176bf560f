/*
 * Reads an HTML application cache manifest and keeps only the entries from its cache sections.
 * initWithData splits the text into lines, checks the signature line and gathers entry lines.
 * cacheURLs later resolves those lines against the base URL set by initWithContentsOfURL.
 * cacheLines stays null when the signature is missing.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class HTMLManifest {

	protected URL        baseURL;
	protected ArrayList  cacheLines;
	

	private ArrayList cacheLines() {
		return this.cacheLines;
	}
	
	
	private boolean isWhitespaceCharacter(char ch) {
		return ch == ' ' || ch == '\t';
	}
	
	
	private void setCacheLines(ArrayList value) {
		this.cacheLines = value;
	}
	
	
	public URL baseURL() {
		return this.baseURL;
	}
	
	
	/**
	 * Resolves each stored line against baseURL and drops any line that URLWithString returns null
	 * for. Returns null if the manifest was never accepted.
	 */
	public ArrayList cacheURLs() {
		URL        url = null;
		ArrayList  urls = null;
		ArrayList  array = this.cacheLines;
		
		if (array == null) {
			return null;
		}
		
		urls = new ArrayList(array.size());
		
		for (int i=0; i<this.cacheLines.size(); i++) {
			url = URLUtils.URLWithString((String) this.cacheLines.get(i), this.baseURL);
			if (url != null) {
				urls.add(url);
			}
		}

		return urls;
	}

	
	protected Object init() {
		return this;
	}
	
	
	public Object initWithContentsOfFile(String file) {
		return this.initWithContentsOfURL(URLUtils.fileURLWithPath(file));
	}
	
	
	public Object initWithContentsOfURL(URL url) {
		byte[] buffer = DataUtils.dataWithContentsOfURL(url);
		Object self = this.initWithData(buffer);
		
		// initWithData always returns this, so the base URL is always set here.
		if (self != null) {
			this.setBaseURL(url);
		}
		
		return self;
	}

	
	public Object initWithData(byte[] buffer) {
		String     text = StringUtils.stringWithData(buffer, "UTF-8");
		ArrayList  lines = StringUtils.componentsSeparatedByNewlineCharacters(text);
		
		if (lines.size() != 0) {
			String firstLine = (String) lines.get(0);

			// The signature must be exactly CACHE MANIFEST, optionally followed by a space or tab
			// and more text. For example, "CACHE MANIFEST v2" passes, while "CACHE MANIFESTX"
			// fails because index 14 holds X.
			if (firstLine.startsWith("CACHE MANIFEST") && (firstLine.length() == 14 || this.isWhitespaceCharacter(firstLine.charAt(14)))) {
				String     line;
				boolean    cache;

				this.setCacheLines(new ArrayList());

				// Entries that come before any section header count as cache entries.
				cache = true;
				
				for (int i=1; i<lines.size(); i++) {
					line = StringUtils.stringByTrimmingWhitespaceCharacters((String) lines.get(i));
					// Lines are trimmed first, so indented comments and whitespace-only lines are
					// skipped too.
					if (line.startsWith("#") || line.length() == 0) {
						continue;
					} else if (line.equals("CACHE:")) {
						cache = true;
					} else if (line.equals("NETWORK:") || line.equals("FALLBACK:")) {
						// Entries under NETWORK or FALLBACK are ignored until a later CACHE:
						// header switches collection back on.
						cache = false;
					} else if (cache) {
						// Backslashes become forward slashes so Windows-style paths resolve as URL
						// paths.
						line = line.replace("\\", "/");
						this.cacheLines.add(line);
					}
				}
			}
		}
		
		return this;
	}
	
	
	public void setBaseURL(URL value) {
		this.baseURL = value;
	}
}
