/*
 * Two static builders turn device commands into JSON strings with Gson. One is a version query
 * with only a type; the other is an upgrade order carrying the download URL, checksum, version and
 * description as given. Nothing is checked before serialising.
 */
package unnamed;

import com.google.gson.JsonObject;

/** Builds the commands sent to a Snow device (see MqttService for the topics and answers). */
public class MqttCommands {

    /** {"type":"version"}: the device answers with its firmware version. */
    public static String versionRequest() {
        JsonObject message = new JsonObject();
        message.addProperty("type", "version");
        return message.toString();
    }

    /** {"type":"upgrade","app_url":..,"md5":..,"version":..,"desc":..}: the device fetches and installs it. */
    public static String upgradeRequest(String appUrl, String md5, String version, String desc) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "upgrade");
        message.addProperty("app_url", appUrl);
        message.addProperty("md5", md5);
        message.addProperty("version", version);
        message.addProperty("desc", desc);
        return message.toString();
    }
}
