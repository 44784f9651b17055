/*
 * Base URLs come from system properties and fall back to fixed defaults when these are unset.
 */
package dorlabex;

public class Config {


	public static final String FILE_LIEN_URL = System.getProperty("note_tv.url", "http://203.0.113.10/note_tv/");
public static final String FILE_LIEN_ICONNECT = System.getProperty("note_tv.iconnect", "http://203.0.113.10:3000");


}
