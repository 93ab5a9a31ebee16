/*
 * Lists the .xml files in one fixed policies folder, runs both extractors on each file, and prints
 * the distinct results. Each extractor reads a file line by line, collects every regex match
 * followed by the platform line separator, then strips markup to leave bare names. A whole file's
 * matches come back as one string, so the sets hold one entry per distinct file result, not per
 * name: a file naming maps a and b adds "a" + separator + "b" + separator as one entry.
 */
package com.dorlabex.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindMetadata {
	
	public static void main(String[] args) {
		File[] fList = finder("C:\\clean\\Payment_rev2\\apiproxy\\policies");
		Set<String> kvmResources = new HashSet<>();
		Set<String> cacheResources = new HashSet<>();
		for(File file : fList) {
			try {
				String resource = getKVMResources(file.getPath());
				// An empty string means this file had no match, so nothing is added.
				if(!resource.isEmpty())
					kvmResources.add(resource);
				resource = getCacheResources(file.getPath());
				if(!resource.isEmpty())
					cacheResources.add(resource);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		for(String resource : kvmResources) {
			System.out.println("kvm resource : " + resource);
		}
		for(String resource : cacheResources) {
			System.out.println("cache resource : " + resource);
		}

	}
	
	public static File[] finder( String dirName){
	    File dir = new File(dirName);

	    // The suffix test is case-sensitive, so Policy.XML is skipped.
	    return dir.listFiles(new FilenameFilter() { 
	             public boolean accept(File dir, String filename)
	                  { return filename.endsWith(".xml"); }
	    });

	}
	
	public static String getKVMResources(String file) throws IOException {

		BufferedReader reader = new BufferedReader(new FileReader(file));

		String line = null;

		StringBuilder kvmstring = new StringBuilder();

		String ls = System.getProperty("line.separator");

		// A read error after opening is printed and yields an empty string, but a missing file
		// throws from the constructor above, outside this try, to the caller.
		try {

			while ((line = reader.readLine()) != null) {

				// The lazy quantifier stops at the first closing quote, so mapIdentifier="cfg"
				// x="y" yields mapIdentifier="cfg"; matching per line means an attribute split
				// across lines is missed.
				String kvmPatternString = "mapIdentifier=\"[\\s\\S]*?\"";

				Pattern kvmPattern = Pattern.compile(kvmPatternString);
				Matcher kvmMatcher = kvmPattern.matcher(line);
				while (kvmMatcher.find()) {
					int start = kvmMatcher.start(0);
					int end = kvmMatcher.end(0);
					kvmstring.append(line.substring(start, end));
					kvmstring.append(ls);
				}
			}

			reader.close();

			// Removing the prefix and every quote turns mapIdentifier="cfg" into cfg.
			return kvmstring.toString().replaceAll("mapIdentifier=\"", "").replaceAll("\"", "");

		} catch (IOException e) {

			e.printStackTrace();
		}
		return "";

	}

	public static String getCacheResources(String file) throws IOException {

		BufferedReader reader = new BufferedReader(new FileReader(file));

		String line = null;

		StringBuilder cacheString = new StringBuilder();

		String ls = System.getProperty("line.separator");

		try {

			while ((line = reader.readLine()) != null) {

				// As with map identifiers, an element must open and close on one line to be found.
				String cachePatternString = "<CacheResource>[\\s\\S]*?<\\/CacheResource>";

				Pattern cachePattern = Pattern.compile(cachePatternString);
				Matcher cacheMatcher = cachePattern.matcher(line);
				while (cacheMatcher.find()) {
					int start = cacheMatcher.start(0);
					int end = cacheMatcher.end(0);
					cacheString.append(line.substring(start, end));
					cacheString.append(ls);
				}
			}

			reader.close();

			// strip the tags, keeping only the resource names
			return cacheString.toString().replaceAll("<[\\s\\S]*?>", "");

		} catch (IOException e) {

			e.printStackTrace();
		}
		return "";

	}

	

}
