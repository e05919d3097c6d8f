/*
 * Gathers details of the running machine and app (the MAC address from the superclass, OS name,
 * screen size, chosen language, app version and start counter) into one JSON object and posts it
 * to a fixed URL through PostHandler. Any failure propagates out of sendUserData as an exception.
 */
package mp3tag.userAnalyzer;

import java.awt.Toolkit;

import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;

import org.json.JSONObject;

public class PostUserAnalyzer extends AbstractMacAnalyzer {
    public static void sendUserData() throws Exception {
        double screenRes_x =  Toolkit.getDefaultToolkit().getScreenSize().getWidth();
        double screenRes_y = Toolkit.getDefaultToolkit().getScreenSize().getHeight();
        // Both sizes are doubles, so a 1920 by 1080 screen is sent as "1920.0x1080.0".
        String res_x_y = screenRes_x + "x" + screenRes_y;
        JSONObject params = new JSONObject();
        params.put("user", getMacAddress());
        params.put("os", System.getProperty("os.name"));
        params.put("res", res_x_y);
        params.put("language", propertyHandler.getProperty("Language"));
        params.put("version", Main.VERSION_NUMBER);
        params.put("count", PropertyFileHandler.getInstance().getProperty("startCounter", "DEFAULT_START_COUNTER"));

        PostHandler postHandler = new PostHandler("http://www.notes-site.example/mp3tagsfortracks/userAnalyzer/");
        postHandler.sendPost(params);
    }
}
