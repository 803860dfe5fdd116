/*
 * Wraps the group endpoints of the server: each public method posts its request payload through
 * the shared ConnectionManager to a path under baseUrl and turns the JSON reply into Group objects
 * for a callback. Failures go to the supplied error listener.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.model.user.Group;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.group.CompanyTypeRequest;
import de.weldetia.stashcat_api.request.group.GroupNameRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Diese Klasse stellt alle API Endpunkte von {@link #baseUrl}+/groups/* zur Verfügung.
 */
public class GroupApi {

    private static final String LOG_TAG = GroupApi.class.getSimpleName();
    private final ConnectionManager client;
    private final String baseUrl;

    /**
     * Rejects a null or empty base URL with an IllegalStateException at construction, so every
     * endpoint URL built later has a non-empty prefix.
     */
    GroupApi(ConnectionManager client, String baseUrl) {
        this.client = client;
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        }
        this.baseUrl = baseUrl;
    }

    public interface GroupListCallback {
        void onGroups(List<Group> payload);
    }

    public void getCompanyGroups(CompanyTypeRequest payload, GroupListCallback callback,
                                 SignedRequestTask.ResultListener onErrorOccurs) {
        client.execute(baseUrl + "/groups/get_company_groups", payload, new SignedRequestTask.CallbackPair((response) -> {
            JSONArray result = response.optJSONArray("groups");
            ArrayList<Group> groups = new ArrayList<>();
            // A missing or non-array "groups" entry yields an empty server list rather than an
            // error, and a null callback simply receives nothing.
            if (result != null) {
                for (int i = 0; i < result.length(); i++) {
                    groups.add(new Group(result.optJSONObject(i)));
                }
            }
            // A synthetic group is always inserted at index 0, built from the negated company id,
            // the name "all" and an empty member list; for company 42 the list starts with group
            // -42, followed by the server's groups in reply order.
            groups.add(0, new Group(-payload.getCompany(), "all", new ArrayList<Long>()));
            if (callback != null) {
                callback.onGroups(groups);
            }
        }, onErrorOccurs));
    }

    public interface GroupCallback {
        void onGroup(Group payload);
    }

    public void getGroupInfo(GroupNameRequest payload, GroupCallback callback,
                             SignedRequestTask.ResultListener onErrorOccurs) {
        // The single group is read from the "groups" key of the reply; unlike getCompanyGroups,
        // this call invokes callback without a null check, so it must not be null.
        client.execute(baseUrl + "/groups/info", payload, new SignedRequestTask.CallbackPair((response) ->
                callback.onGroup(new Group(response.optJSONObject("groups"))), onErrorOccurs));
    }

}
