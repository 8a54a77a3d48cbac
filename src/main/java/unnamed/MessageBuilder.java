/*
 * Serialises a bind request as one Gson JSON object whose five string properties are written in
 * the order they are added. No argument is checked before it is written.
 */
package unnamed;

import com.google.gson.JsonObject;

/** Builds the pairing message sent to a Snow device (see MqttService for the topics). */
public class MessageBuilder {

    /** {"type":"bind","action":..,"phone_id":..,"device_id":..,"pair_code":..} */
    public static String buildBindMessage(String phoneId, String deviceId, String action, String pairCode) {
        JsonObject message = new JsonObject();
        message.addProperty("type", "bind");
        message.addProperty("action", action);
        message.addProperty("phone_id", phoneId);
        message.addProperty("device_id", deviceId);
        message.addProperty("pair_code", pairCode);
        return message.toString();
    }
}
