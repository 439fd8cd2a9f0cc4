package uk.co.valnolio.ant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.types.FileSet;

import uk.co.pelrelia.exceptions.PersistException;

public class ExtendedFileTransform extends MatchingTask {
	
	// Properties
	private FileSet jspfileset;
	private boolean changefilenames;
	private boolean concatenate;
	private FileSet staticfileset;
	private String propertiesfile;
	private String baseurl;

	/**
	 * Order matters: the JSP pass fills the concatenation map that the static pass writes out.
	 * Without a JSP fileset the map stays empty and nothing is concatenated.
	 */
	public void execute(){
		// Get map of files that need to be contactenated
		Map<String, List<String>> concatMap = new HashMap<String, List<String>>();
		
		if (this.getJspfileset() != null){
			concatMap = preProcessJsps();
		}
		// Only now do it after all the JSPs have been completed
		transformStaticFiles(concatMap,concatenate);
	}

	/**
	 * Goes through all the JSP files modifying the references included within it IncludeJS, so that roll ups can occur
	 */
	private Map<String, List<String>> preProcessJsps() {
		Map<String, List<String>> concatMap = new HashMap<String, List<String>>();
		FileSet fs = getJspfileset();
		DirectoryScanner ds = fs.getDirectoryScanner(getProject());
		String[] includedFiles = ds.getIncludedFiles();

		for (int i = 0; i < includedFiles.length; i++) {
			try {
				if (baseurl.endsWith("/") == false){
					baseurl += "/";
				}				
				// The same map instance is passed through every JSP and accumulates entries. A
				// failure on one JSP is printed and the loop moves on to the next.
				concatMap = replaceIncludeReferences(includedFiles[i],ds.getBasedir(),concatenate,concatMap,baseurl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return concatMap;
	}

	private void transformStaticFiles(Map<String, List<String>> concatMap, boolean concatenate) {
		try {
			Properties properties = new Properties();

			if (getPropertiesfile() != null) {
				// A missing or unreadable properties file leaves the set empty; it is written
				// afresh below.
				try (FileInputStream in = new FileInputStream(getPropertiesfile())) {
					properties.load(in);

				} catch (IOException e) {
					// Do nothing, file will be created if it doesn't exist
				}
			}

			FileSet fs = getStaticfileset();
			DirectoryScanner ds = fs.getDirectoryScanner(getProject());

			/**
			 * Concatenate all the relevant files, if that option is on
			 */
			if (concatenate) {
				// Combined files must exist before the rescan below so that they are listed and
				// recorded too.
				concatenateFiles(concatMap,ds.getBasedir());
			}

			// A new scanner rescans the directory, which picks up the files just written.
			ds = fs.getDirectoryScanner(getProject());
			String[] includedFiles = ds.getIncludedFiles();
			// Add in baseurl
			properties.put("baseurl", getBaseurl());

			for (int i = 0; i < includedFiles.length; i++) {
				try {
					System.out.println("Filename="+includedFiles[i]);
					File f = new File(ds.getBasedir(),includedFiles[i]);
					String propertyName = f.getName();
					String propertyValue = f.getName();

					// Key and value are both the bare file name. setNewProperty leaves an Ant
					// property that is already defined unchanged, while the Properties copy is
					// always overwritten.
					getProject().setNewProperty(propertyName, propertyValue);
					// Add to properties map
					properties.setProperty(propertyName,propertyValue);

					/**
					 * Save the properties file with latest properties
					 */
					if (getPropertiesfile() != null) {
						// The whole file is rewritten after each static file. A failed store
						// fails the task.
						try (FileOutputStream out = new FileOutputStream(new File(getPropertiesfile()))) {
							properties.store(out, null);

						} catch (IOException e) {
							throw new BuildException(e);
						}
					}
				} catch (BuildException e) {
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}
	
	/**
	 * Keys are paths relative to basedir and name the target file, which is overwritten. Sources
	 * are read from the same basedir in list order. println adds a blank line after each source.
	 */
	private void concatenateFiles(Map<String, List<String>> concatMap, File basedir) throws IOException {
		System.out.println("concatMap="+concatMap);
		if (concatMap != null){
		    System.out.println("concatMap size="+concatMap.size());
			for (String concatFile: concatMap.keySet()){
				List<String> files = concatMap.get(concatFile);
				File parent = new File(basedir,concatFile);

				FileWriter fw = new FileWriter(parent);
				PrintWriter pw = new PrintWriter(fw);
				System.out.println("Creating file with name="+concatFile);

				try {
					for (String childFile: files){
					   System.out.println("Adding contents of:"+childFile);
				       String content = getContentsOfFile(childFile,basedir);
				       pw.println(content);
					}
				} finally {
					pw.close();
					fw.close();
				}
			}
		}
	}

	/**
	 * Returns the contents of a file
	 * @param childFile
	 * @param basedir
	 * @return
	 * @throws IOException
	 */
	private String getContentsOfFile(String childFile, File basedir) throws IOException {
		File child = new File(basedir,childFile);
		
		StringBuffer content = new StringBuffer();
		FileReader fr = new FileReader(child);
		BufferedReader br = new BufferedReader(fr);

		// Every line is re-terminated with "\n", so CRLF input comes out as LF.
		try {
			for (String line = null; (line = br.readLine()) != null;) {
				content.append(line + "\n");
			}
		} finally {
			br.close();
		}
		return content.toString();
	}
	
	/**
	 * Reads a JSP file and reaplces all entries ccontaining @IncludeJS or @IncludeCSS such that the JSP is using rollups. Uses replaceIncludesJS
	 * and replaceIncludesCSS to conver the file. Saves the jsp file once this is done
	 * @param file
	 * @param baseDir
	 * @param concatMap
	 * @throws Exception
	 */
	private Map<String, List<String>> replaceIncludeReferences(String file,File baseDir, boolean concatenate, Map<String,List<String>> concatMap, String baseurl) throws Exception {
		File srcFile = new File(baseDir,file);
		BufferedReader in = new BufferedReader(new FileReader(srcFile));
		
		StringBuffer output = new StringBuffer();
		String str;
		boolean modified = false;

		try {
			while ((str = in.readLine()) != null) {
				// A line that only mentions a marker but doesn't start with one throws in
				// replaceIncludes. That aborts this JSP before anything is written.
				if (str.contains("IncludeJS") || str.contains("IncludeCSS")){
					str  = replaceIncludes(str,concatMap,concatenate,baseurl);
					modified = true;
					System.out.println(str);
					output.append(str+"\n");
				}else{
					output.append(str+"\n");
				}
			}
		} finally {
			in.close();
		}
		
		// Untouched JSPs keep their original bytes and timestamps.
		if (modified){
			BufferedWriter out = new BufferedWriter(new FileWriter(srcFile));
			out.write(output.toString());
			out.close();
		}
		return concatMap;
	}

	/**
	 * Converts a @IncludeCSS or @IncludeJS into the appropriate include according to the configuration
	 * @param includeLine
	 * @param concatMap 
	 * @param concatenate 
	 * @param baseurl 
	 * @return
	 * @throws Exception 
	 */
	private String replaceIncludes(String includeLine, Map<String, List<String>> concatMap, boolean concatenate, String baseurl) throws Exception {
		String line  = includeLine.trim();
		
		if (line.startsWith("@IncludeCSS")){
			return replaceIncludesCSS(line,concatMap,concatenate,baseurl);
		}else if (line.startsWith("@IncludeJS")){
			return replaceIncludesJS(line,concatMap,concatenate,baseurl);
		}else{
			System.out.println("Error: Couldn't find @IncludeCSS or @IncludeJS at start of line");
			throw new Exception("Error: Couldn't find @IncludeCSS or @IncludeJS at start of line");
		}
	}

	/**
	 * Returns the html block that includes the css files contained within the includeline described (@IncludeCSS)
	 * If the concatenate option is true, then a common css file will be created and inserted in the replacement
	 * @param includeLine
	 * @param concatMap 
	 * @param concatenate 
	 * @param baseurl 
	 * @return
	 * @throws Exception 
	 */
	private String replaceIncludesCSS(String includeLine,Map<String, List<String>> concatMap, boolean concatenate, String baseurl) throws Exception {
		// Only tokens with a slash and a dot match. "css/base/site.css" becomes "css/base/" plus
		// "site.css" and is emitted as "css/base/@site.css@". Other tokens are skipped with a
		// message.
		Pattern p = Pattern.compile("(\\S+/)(\\S+\\.\\S+$)");
		String line = includeLine;
		String output = line;
		line = line.replace("@IncludeCSS", "");
		// Strips any remaining '@' so the tokens are plain paths.
		line = line.replace("@", "");
		StringTokenizer st = new StringTokenizer(line);
		String file;
		List<String> files = new ArrayList<String>();
		
		while (st.hasMoreTokens()){
			file = st.nextToken();
			files.add(file);
			System.out.println("Included File name="+file);
		}
		
		if (concatenate == true){
			// Each include line gets its own generated name, so two lines produce two combined
			// files. The map key has no markers, while the URL wraps the name in '@'.
			String generatedFilename = generateFilename("main.css");
			String includeFile = "css/" + generatedFilename;
			String includeFileWithMarker = "css/@"+generatedFilename+"@";

			String url = baseurl+includeFileWithMarker;
			url = url.replaceAll("//", "/");
			url = url.replace("http:/", "http://").replace("https:/", "https://");
			concatMap.put(includeFile, files);
			output = "<LINK href='"+url+"' type=text/css rel=stylesheet>";
		}else{
			StringBuffer sb = new StringBuffer();
			
			/*
			 * For each of the filenames, convert it to an included url which matches configuration
			 */
			for (String fileName: files){
				System.out.println("Adding url for fileName="+fileName);
				Matcher m = p.matcher(fileName);
				
				if (m.matches()){
					String r = m.group(1)+"@"+m.group(2)+"@";

					String url = baseurl+r;
					System.out.println("Resulting url="+url);
					url = url.replace("//", "/");
					url = url.replace("http:/", "http://").replace("https:/", "https://");
					sb.append("<LINK href='"+url+"' type=text/css rel=stylesheet>\n");
				}
				else{
					System.out.println("Error matching fileName="+fileName);
				}
			}
			output = sb.toString();
		}
		return output;
	}

	/**
	 * Returns the html block that includes the js files contained within the includeline described (@IncludeJS)
	 * If the concatenate option is true, then a common Javascript file will be created and inserted in the replacement
	 * @param includeLine
	 * @param concatMap 
	 * @param concatenate 
	 * @param baseurl 
	 * @return
	 * @throws Exception 
	 */
	private String replaceIncludesJS(String includeLine, Map<String, List<String>> concatMap, boolean concatenate, String baseurl) throws Exception {
		Pattern p = Pattern.compile("(\\S+/)(\\S+\\.\\S+$)");
		String line = includeLine;
		String output = line;
		line = line.replace("@IncludeJS", "");
		line = line.replace("@", "");
		StringTokenizer st = new StringTokenizer(line);
		String file;
		List<String> files = new ArrayList<String>();
		
		while (st.hasMoreTokens()){
			file = st.nextToken();
			files.add(file);
			System.out.println("Included File name="+file);
		}

		if (concatenate == true){
			String generatedFilename = generateFilename("main.js");
			String includeFile = "js/" + generatedFilename;
			String includeFileWithMarker = "js/@"+generatedFilename+"@";

			String url = baseurl+includeFileWithMarker;
			concatMap.put(includeFile, files);
			output = "<SCRIPT type='text/javascript' src='"+url+"' ></script>\n";
		}else{
			StringBuffer sb = new StringBuffer();
			/*
			 * For each of the filenames, convert it to an included url which matches configuration
			 */
			for (String fileName: files){
				Matcher m = p.matcher(fileName);

				if (m.matches()){
					String r = m.group(1)+"@"+m.group(2)+"@";

					String url = baseurl+r;
					System.out.println("Resulting url="+url);
					url = url.replace("//", "/");
					url = url.replace("http:/", "http://").replace("https:/", "https://");
					sb.append("<SCRIPT type='text/javascript' src='"+url+"' ></script>\n");
				}
				else{
					System.out.println("Error matching fileName="+fileName);
				}
			}
			output = sb.toString();
		}
		return output;
	}

	/* Generates a unique filename from the original one
	* These are the rules:
	* Filename+timestampofcreation+randomnumberbetween0-99999.extension
	*/
	public String generateFilename(String originalFilename) throws PersistException{
		// "main.css" becomes "main", then a 14-digit GMT timestamp, then a random number from 0 to
		// 99999 (not zero-padded), then ".css". Names made in the same second can still collide.
		Pattern p = Pattern.compile("(\\S+\\s*\\S*)\\.(\\S+)$");
		Matcher m = p.matcher(originalFilename);
		if (m.matches()){
			String extension = m.group(2);
			String name = m.group(1);
			String timestamp = formatDate(new Date());
			String filename = name+timestamp+((int)(Math.random() * 100000))+"."+extension;
			System.out.println("Generated file with name="+filename);
			return filename;
		}else{
			throw new PersistException("file name with name="+originalFilename+" doesn't have a valid name/extension");
		}
	}
	
	private String formatDate(Date date){
		// Fixed zone and locale keep names independent of the build machine.
		DateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(date);
	}


	public boolean isChangefilenames() {
		return changefilenames;
	}

	public void setChangefilenames(boolean changefilenames) {
		this.changefilenames = changefilenames;
	}

	public FileSet getJspfileset() {
		return jspfileset;
	}

	public void setJspfileset(FileSet jspfileset) {
		this.jspfileset = jspfileset;
	}

	/**
	 * Nested-element adder; a second nested fileset replaces the first.
	 */
	public void addJspfileset(FileSet jspfileset){
		this.jspfileset = jspfileset;
	}
	
	/**
	 * Nested-element adder for the static fileset; the last one given wins.
	 */
	public void addStaticfileset(FileSet staticfileset){
		this.staticfileset = staticfileset;
	}

	public boolean isConcatenate() {
		return concatenate;
	}

	public void setConcatenate(boolean concatenate) {
		this.concatenate = concatenate;
	}
	
	public FileSet getStaticfileset() {
		return staticfileset;
	}

	public void setStaticfileset(FileSet staticfileset) {
		this.staticfileset = staticfileset;
	}

	public String getPropertiesfile() {
		return propertiesfile;
	}

	public void setPropertiesfile(String propertiesfile) {
		this.propertiesfile = propertiesfile;
	}

	public String getBaseurl() {
		return baseurl;
	}

	public void setBaseurl(String baseurl) {
		this.baseurl = baseurl;
	}

}
