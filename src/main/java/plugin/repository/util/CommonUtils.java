/*
 * Static helpers for the repository plugin: text after a separator, lookups in the messages
 * resource bundle, Base64 round trips, and filling a RepoCommitHistoryFileDto's change type and
 * path fields from raw values. No state is shared, and getFileLabel is the only method here that
 * calls another one (getMessage).
 */
package plugin.repository.util;

import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

import plugin.repository.dto.RepoCommitHistoryFileDto;

public class CommonUtils {

	/**
	 * Returns "" when the separator is absent or ends the string, so ("a/b/c", "/") gives "c" and
	 * ("a/b/", "/") gives "".
	 */
	public static String substringAfterLast(String str, String separator) {
	    int pos = str.lastIndexOf(separator);
	    if (pos == -1 || pos == str.length() - separator.length()) {
	        return "";
	    }
	    return str.substring(pos + separator.length());
	}

	/**
	 * Two or more files get the plural label key, and zero or one file gets the singular key.
	 */
	public static String getFileLabel(List<RepoCommitHistoryFileDto> listRepoCommitHistoryFileDto,Locale locale) {
	      if(listRepoCommitHistoryFileDto.size()>1)	{
	    	  return getMessage("plugin.svn.svnTab.filesLabel",locale);
	      }else{
	    	  return getMessage("plugin.svn.svnTab.fileLabel",locale);
	      }
	}

	/**
	 * Loads the bundle for the locale on every call, and getString throws MissingResourceException
	 * for an unknown key.
	 */
	public static String getMessage(String label , Locale locale) {
		ResourceBundle bundle=ResourceBundle.getBundle("publicResources/svnResourceStrings/messages", locale);
		return bundle.getString(label);
	}

	public static String getMessageWithArgs(String label,Locale locale, Object... params) {
		ResourceBundle bundle=ResourceBundle.getBundle("publicResources/svnResourceStrings/messages", locale);
	   return MessageFormat.format(bundle.getString(label),params);
	}

	/**
	 * Input bytes come from the platform default charset, and the encoded bytes are read back as
	 * UTF-8; base64Decode reverses the steps.
	 */
	public static String base64Encode(String token) {
         byte[] encodedBytes = Base64.getEncoder().encode(token.getBytes());
         return new String(encodedBytes,Charset.forName("UTF-8"));
     }

     public static String base64Decode(String token) {
         byte[] decodedBytes = Base64.getDecoder().decode(token.getBytes());
         return new String(decodedBytes,Charset.forName("UTF-8"));
     }

     /**
      * Sets the numeric code and its display label as a pair; matching is case-sensitive, so "a"
      * counts as a deletion.
      */
     public static void setFileTypeDetails(String fileType,RepoCommitHistoryFileDto repoCommitHistoryFileDto) {

 		// Any other value, null included, is treated as a deletion.
 		if ("A".equals(fileType) || "ADD".equals(fileType)) {
 			repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.ADD_NEW_FILE);
 			repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.ADD_NEW_FILE_STRING);
		} else if ("M".equals(fileType) || "MODIFY".equals(fileType)) {
			repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.UDATE_FILE);
			repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.UPDATE_FILE_STRING);
		} else {
			repoCommitHistoryFileDto.setChangeType(RepositoryPluginConstant.DELETE_FILE);
			repoCommitHistoryFileDto.setDisplayChangeType(RepositoryPluginConstant.DELETE_FILE_STRING);
		}

 	}

  public static void setFilePathDetails(String fileNameWithPath,RepoCommitHistoryFileDto repoCommitHistoryFileDto) {


		if ( (fileNameWithPath != null) && (!fileNameWithPath.equals("")) ){

		    // For "trunk/src/Main.java" the name is "Main.java" and the path is "/Main.java",
		    // keeping the slash. With no slash, lastIndexOf gives -1, so the name and the path are
		    // both the whole string.
		    repoCommitHistoryFileDto.setFileName(fileNameWithPath.substring(fileNameWithPath.lastIndexOf("/") + 1));
		    repoCommitHistoryFileDto.setFileFullpath(fileNameWithPath);
		    repoCommitHistoryFileDto.setPath(
		            (fileNameWithPath.lastIndexOf("/") > -1)
		                    ? fileNameWithPath.substring(fileNameWithPath.lastIndexOf("/")) : fileNameWithPath);

		} else {
		    // Null or empty input clears all three fields instead of leaving their old values.
		    repoCommitHistoryFileDto.setFileName("");
		    repoCommitHistoryFileDto.setFileFullpath("");
		    repoCommitHistoryFileDto.setPath("");
		}

	}

  public static List<String> repoPathSplittedString(String repoPath){

		List<String> splittedPath=new LinkedList<String>();
		// For "/trunk//src/", split yields "", "trunk", "", "src" because it drops trailing
		// empties, and the blank check keeps [trunk, src].
		String pathSegments[]=repoPath.split("/");
		for (String str : pathSegments) {
			if(!StringUtils.isBlank(str)) {
				splittedPath.add(str);
			}
		}
		return splittedPath;
	}

}
