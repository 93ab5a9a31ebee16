/*
 * Reads settings from config.properties in the working directory, hands the folder lists and flags
 * to a CleanFromCode instance, and passes each configured path to its finder method. It then saves
 * the referenced policy names and builds a newline-separated list of canonical paths of policy
 * files whose base name is not among those names. That list is extended and filtered through the
 * same instance and saved. Each save uses a file name built from System.nanoTime(), and the
 * elapsed time is printed last.
 */
package com.dorlabex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class CleanCode {

	public static void main(String[] args) {
		
		Properties prop = new Properties();
		InputStream input = null;
		String[] paths = null;
		String allowedCodeFolders = null;
		String allowedResourceFolders = null;
		String allowedPolicyFolders = null;
		String omitDir = null;
		String deleteFiles = null;

		try {

			input = new FileInputStream("config.properties");

			// load a properties file
			prop.load(input);

			// get the property value and print it out
			paths = prop.getProperty("Path").split(";");
			// Path holds several roots separated by semicolons, so "a;b" gives two entries, each
			// printed here and later passed to finder.
			for(String path: paths)
			System.out.println(path);
			
			allowedCodeFolders = prop.getProperty("allowedCodeFolders");
			allowedResourceFolders = prop.getProperty("allowedResourceFolders");
			allowedPolicyFolders = prop.getProperty("allowedPolicyFolders");
			omitDir = prop.getProperty("omitDir");
			deleteFiles = prop.getProperty("deleteFiles");


		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		long startTime = System.nanoTime();

		CleanFromCode cfc = new CleanFromCode();

		try {
			cfc.setAllowedCodeFolders(allowedCodeFolders);
			cfc.setAllowedPolicyFolders(allowedPolicyFolders);
			cfc.setAllowedResourceFolders(allowedResourceFolders);
			cfc.omitDir = omitDir;
			
			// Only the exact lowercase value "true" calls setDeleteFile; a missing key or "TRUE"
			// leaves it uncalled.
			if("true".equals(deleteFiles)) {
				cfc.setDeleteFile(true);
			}

			

			for (String path : paths) {
				cfc.finder(path);
			}
			
			cfc.sortURLs();
			
			String usedPolicies =  cfc.getRefPolicies();
			
			cfc.saveData(usedPolicies, (System.nanoTime()+".txt"));
			
			String data ="";
			
			for(String loc: cfc.getPolicyFolderList()) {
				
				File dir = new File(loc);
				
				
				
				// Only direct children are listed, and directories are skipped below, so policy
				// files in subfolders are not checked.
				File[] filesList = dir.listFiles();

		        for (File file : filesList) {

		                if (!file.isDirectory()){
		                	try {
		                		
		                		// policy name is the file name up to the first dot
		                		 StringTokenizer tokenString  =  new StringTokenizer(file.getName(), ".");
		                		
		                		// A name counts as used only when it is a whole line of the text,
		                		// so "Verify" is not used when only "VerifyKey" is listed.
		                		if(!("\n" + usedPolicies).contains("\n" + tokenString.nextToken() + "\n") ){
		                			data = data + file.getCanonicalPath() +"\n";
		                		}
		                	}catch(Exception e) {
		                		e.printStackTrace();
		                	}
		                   }
		            }
		}
			
			data = data+ cfc.getInvalidResources(data);
			data = cfc.removeUnused(data);
			cfc.saveData(data, (System.nanoTime()+".txt"));

		} catch (Exception e) {

			e.printStackTrace();
		}
		long stopTime = System.nanoTime();
		// Nanoseconds divided by 1,000,000 give whole milliseconds, so 2,500,000,000 ns prints
		// 2500.
		System.out.println((stopTime - startTime) / 1000000);
		
	}
	
}
