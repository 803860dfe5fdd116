/*
 * Builds the parameters for sending a Message. The constructor copies the message's target, text,
 * files, location, encryption data, type and sent time, and buildParams turns them into strings.
 * The target decides whether the id goes under channel_id or conversation_id. Files are reduced to
 * a JSON array of their ids, and non-empty text adds an MD5 verification over the text, the device
 * id and the sent time.
 */
package de.weldetia.stashcat_api.request.conversation;

import de.weldetia.stashcat_api.ApiSettings;
import de.weldetia.stashcat_api.utils.CryptoUtils;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.messages.Message;
import de.weldetia.stashcat_api.model.f.ContentType;
import de.weldetia.stashcat_api.model.f.RecipientType;
import de.weldetia.stashcat_api.model.user.Location;
import de.weldetia.stashcat_api.request.base.BaseRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class SendMessageRequest extends BaseRequest {
    private RecipientType target;
    private long targetId;
    private ArrayList<File> files = new ArrayList<>();
    private String text = "";
    private String iv = "";
    private boolean encrypted = false;
    private ContentType type = ContentType.TEXT;
    private long timestamp = 0;
    private Location location;

    public SendMessageRequest(Message message) {
        target = message.getTargetType();
        targetId = message.getTargetId();
        files = message.getFiles();
        text = message.getText();
        location = message.getLocation();
        iv = message.getIv();
        encrypted = message.isEncrypted();
        type = message.getMessageType();
        // getSentDate() must not be null; its epoch milliseconds feed the verification hash.
        timestamp = message.getSentDate().getTime();
    }

    /**
     * Only ids are sent, so files with ids 5 and 9 give [5,9], and an empty list gives [].
     */
    private String filesToJson(ArrayList<File> files) {
        JSONArray filesJson = new JSONArray();
        for (File file : files) {
            filesJson.put(file.getId());
        }
        return filesJson.toString();
    }

    @Override
    public Map<String, String> buildParams() {
        Map<String, String> params = super.buildParams();
        String filesArray = filesToJson(files);
        // Any target other than Channel is sent under conversation_id.
        boolean channel = target == RecipientType.Channel;

        // Coordinates are sent only for a location that reports itself valid; otherwise both keys
        // are absent.
        if (location != null && location.isValid()) {
            double lon = location.getLongitude();
            double lat = location.getLatitude();

            params.put("longitude", lon + "");
            params.put("latitude", lat + "");
        }

        params.put("target", target.getText());
        params.put(channel?"channel_id":"conversation_id", targetId + "");
        params.put("text", text);

        // iv is added only for encrypted messages, while the encrypted flag is always sent as "1"
        // or "0".
        if (encrypted) {
            params.put("iv", iv);
        }
        params.put("encrypted", encrypted?"1":"0");
        params.put("files", filesArray);
        params.put("type", type.getText());

        // Empty text sends no verification.
        if (!text.isEmpty()) {
            // Text, device id and millisecond timestamp are joined without separators before
            // hashing, so changing any of them changes the value.
            String md5 = CryptoUtils.md5Hex(text + ApiSettings.getDeviceId() + timestamp);
            StashLog.log("SendData", md5);
            params.put("verification", md5);
        }

        return params;
    }

}
