/*
 * Reads one domain certificate record from a JSON object and writes the same fields back through
 * toJson. When certificate text is present, it is also parsed into a Certificate. Both directions
 * use the same keys ("id", "domain", "certificate", "added", "change", "expiry"). The raw
 * certificate text, not the parsed object, is what gets written back out.
 */
package de.weldetia.stashcat_api.model.auth;

import android.support.annotation.Nullable;

import de.weldetia.stashcat_api.utils.CryptoUtils;

import java.security.cert.Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainCertificate {
    long id;
    String domain;
    String certificateString;
    @Nullable
    Certificate certificate;
    long addedTime;
    //wann wurde dieser Eintrag das letzte Mal aktualisiert? (Time-Stamp)
    long changeTime;
    long expiryTime;

    public DomainCertificate(JSONObject jsonObject) {
        id = jsonObject.optLong("id");
        domain = jsonObject.optString("domain");
        certificateString = jsonObject.optString("certificate");
        // A missing "certificate" key gives an empty string from optString, so parsing is skipped
        // and certificate stays null.
        if (!certificateString.isEmpty()) {
            certificate = CryptoUtils.parseCertificate(certificateString);
        }
        addedTime = jsonObject.optLong("added");
        changeTime = jsonObject.optLong("change");
        expiryTime = jsonObject.optLong("expiry");
    }

    public long getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("domain", domain);
            jsonObject.put("certificate", certificateString);
            jsonObject.put("added", addedTime);
            jsonObject.put("change", changeTime);
            jsonObject.put("expiry", expiryTime);
        } catch (JSONException e) {
            // A failing put discards the partly filled object, so callers get null instead of an
            // incomplete one.
            jsonObject = null;
        }
        return jsonObject;
    }
}
