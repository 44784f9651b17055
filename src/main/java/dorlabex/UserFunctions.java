/*
 * Builds the form parameters for server calls and sends them through one shared JSONParser, whose
 * listener receives the parsed reply.
 */
package dorlabex;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserFunctions {
	private static final String One_Register = Config.FILE_LIEN_URL + "get_register.php";
	private static final String URL_Connect = Config.FILE_LIEN_URL;
	private final JSONParser jsonParser = new JSONParser();

	// Envoyer accusé de lecture
	public void AckMessageRead(String tvId, String messageId, JSONParser.Listener listener) {
		// The server distinguishes operations by the tag field; here "AckMessageRead" is posted
		// with the TV and message ids to get_register.php.
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("tvId", tvId));
		params.add(new BasicNameValuePair("messageId", messageId));
		params.add(new BasicNameValuePair("tag", "AckMessageRead"));
		jsonParser.getJSONFromUrl(One_Register , params, listener);
	}


}
