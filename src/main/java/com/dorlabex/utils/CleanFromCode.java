package com.dorlabex.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Scans proxy bundles for CleanCode. Files are sorted by the name of their folder: endpoint files
 * in the allowed code folders, policy files in the allowed policy folders, resource files in the
 * allowed resource folders. Each folder setting is a comma-separated list of names, and so is
 * omitDir.
 */
public class CleanFromCode {

	public String omitDir;

	private String allowedCodeFolders;
	private String allowedPolicyFolders;
	private String allowedResourceFolders;
	private boolean deleteFile;

	private List<String> codeFiles = new ArrayList<>();
	private List<String> policyFolderList = new ArrayList<>();
	private List<String> policyFiles = new ArrayList<>();
	private List<String> resourceFiles = new ArrayList<>();

	public void setAllowedCodeFolders(String allowedCodeFolders) {
		this.allowedCodeFolders = allowedCodeFolders;
	}

	public void setAllowedPolicyFolders(String allowedPolicyFolders) {
		this.allowedPolicyFolders = allowedPolicyFolders;
	}

	public void setAllowedResourceFolders(String allowedResourceFolders) {
		this.allowedResourceFolders = allowedResourceFolders;
	}

	public void setDeleteFile(boolean deleteFile) {
		this.deleteFile = deleteFile;
	}

	public List<String> getPolicyFolderList() {
		return policyFolderList;
	}

	/**
	 * Walks one bundle path, skipping the omitDir folders, and keeps the canonical path of each
	 * file or policy folder it sorts.
	 */
	public void finder(String path) throws IOException {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String folder = file.getParentFile().getName();
			if (file.isDirectory()) {
				if (!listed(omitDir, file.getName())) {
					if (listed(allowedPolicyFolders, file.getName())) {
						policyFolderList.add(file.getCanonicalPath());
					}
					finder(file.getPath());
				}
			} else if (listed(allowedCodeFolders, folder)) {
				codeFiles.add(file.getCanonicalPath());
			} else if (listed(allowedPolicyFolders, folder)) {
				policyFiles.add(file.getCanonicalPath());
			} else if (listed(allowedResourceFolders, folder)) {
				resourceFiles.add(file.getCanonicalPath());
			}
		}
	}

	public void sortURLs() {
		Collections.sort(codeFiles);
		Collections.sort(policyFolderList);
		Collections.sort(policyFiles);
		Collections.sort(resourceFiles);
	}

	/**
	 * The names of the policies the endpoint files run in their steps, one a line.
	 */
	public String getRefPolicies() throws IOException {
		Pattern step = Pattern.compile("<Step>[\\s\\S]*?<Name>\\s*([^<]*?)\\s*</Name>");
		Set<String> names = new TreeSet<>();
		for (String code : codeFiles) {
			Matcher matcher = step.matcher(FileUtils.readFileToString(new File(code), StandardCharsets.UTF_8));
			while (matcher.find()) {
				names.add(matcher.group(1));
			}
		}
		StringBuilder data = new StringBuilder();
		for (String name : names) {
			data.append(name).append("\n");
		}
		return data.toString();
	}

	/**
	 * The resource files that no policy outside the given paths references by its resource URL,
	 * such as jsc://name.js for name.js in a jsc folder, one path a line.
	 */
	public String getInvalidResources(String unusedPolicyPaths) throws IOException {
		Set<String> unused = new HashSet<>(Arrays.asList(unusedPolicyPaths.split("\n")));
		StringBuilder usedPolicies = new StringBuilder();
		for (String policy : policyFiles) {
			if (!unused.contains(policy)) {
				usedPolicies.append(FileUtils.readFileToString(new File(policy), StandardCharsets.UTF_8));
			}
		}
		StringBuilder data = new StringBuilder();
		for (String resource : resourceFiles) {
			File file = new File(resource);
			if (usedPolicies.indexOf(file.getParentFile().getName() + "://" + file.getName()) < 0) {
				data.append(resource).append("\n");
			}
		}
		return data.toString();
	}

	/**
	 * Deletes each file listed, one a line, when deleting is on, and returns the list to save.
	 */
	public String removeUnused(String data) {
		if (deleteFile) {
			for (String path : data.split("\n")) {
				if (!path.isEmpty() && !new File(path).delete()) {
					System.out.println("could not delete " + path);
				}
			}
		}
		return data;
	}

	public void saveData(String data, String fileName) throws IOException {
		FileUtils.writeStringToFile(new File(fileName), data, StandardCharsets.UTF_8);
	}

	private static boolean listed(String names, String name) {
		return names != null && Arrays.asList(names.split(",")).contains(name);
	}

}
