/*
 * Wraps the channel endpoints of the REST API: each public method appends a fixed path to baseUrl,
 * passes its request object and a SignedRequestTask.CallbackPair to the ConnectionManager, and
 * turns the JSON answer inside the success lambda into Channel, User or File objects for a typed
 * callback interface. The methods return nothing, so results arrive only through the callbacks,
 * and failures reported by the client go to the supplied errorCallback. The two final fields, set
 * once in the constructor, are the only state the methods share. Some callback interfaces serve
 * several methods: RemoveUserCallback handles every call that answers with an updated channel, and
 * ChannelListCallback handles both channel listings.
 */
package de.weldetia.stashcat_api.endpoints;

import android.annotation.SuppressLint;

import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.request.channel.ChannelIdRequest;
import de.weldetia.stashcat_api.request.channel.ChannelLookupRequest;
import de.weldetia.stashcat_api.request.channel.ChannelMessageRequest;
import de.weldetia.stashcat_api.request.channel.ChannelOnlyRequest;
import de.weldetia.stashcat_api.request.channel.ChannelPagedRequest;
import de.weldetia.stashcat_api.request.channel.ChannelPasswordRequest;
import de.weldetia.stashcat_api.request.channel.ChannelPasswordUpdateRequest;
import de.weldetia.stashcat_api.request.channel.ChannelRenameRequest;
import de.weldetia.stashcat_api.request.channel.ChannelSearchRequest;
import de.weldetia.stashcat_api.request.channel.ChannelUserRequest;
import de.weldetia.stashcat_api.request.channel.CompanyChannelRequest;
import de.weldetia.stashcat_api.request.channel.CompanyRequest;
import de.weldetia.stashcat_api.request.channel.CompanyTimestampRequest;
import de.weldetia.stashcat_api.request.channel.CreateChannelRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelApi
{
    /**
     * Performs the actual request for every endpoint; the constructor does not check it for null.
     */
    private final ConnectionManager client;
    /**
     * Prefix for every endpoint path; the constructor guarantees it is non-null and non-empty.
     */
    private final String baseUrl;

    /**
     * Protected, so instances are created from within the package or by subclasses; an empty or
     * null baseUrl fails immediately with IllegalStateException instead of producing URLs like
     * "/channels/delete" later.
     */
    protected ChannelApi(ConnectionManager client, String baseUrl) {
        this.client = client;
        if (baseUrl == null || baseUrl.isEmpty()) throw new IllegalStateException("API: URL wurde nicht gesetzt.");
        this.baseUrl = baseUrl;
    }

    /**
     * Reads the invitable users from the array under the key "success" and reports them through
     * UserApi.UserListCallback, so callers share that interface with the user endpoints.
     */
    public void getAvailableInvites(final ChannelSearchRequest requestBuilder, final UserApi.UserListCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/availableInvites";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            final JSONArray usersArray = result.optJSONArray("success");
            final ArrayList<User> users = new ArrayList<User>();
            for(int i = 0; i < usersArray.length(); i++) {
                users.add(new User(usersArray.optJSONObject(i)));
            }
            resultCallback.onResult(users);
        }, errorCallback));
    }

    /**
     * Löscht eigenen Kanal.
     *
     * API-Call: /channels/delete
     *
     * @param requestBuilder  RequestBuilder für die Anfrage
     * @param resultCallback  Succesrückmeldung (true / false)
     * @param errorCallback   Errorrückmeldung
     */
    public void deleteChannel( final ChannelIdRequest requestBuilder, final ChannelApi.DeleteChannelCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/delete";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(
                result -> {
                    // optBoolean yields false when "success" is absent or not a boolean, so a
                    // malformed answer is reported as an unsuccessful delete rather than as an
                    // error.
                    resultCallback.onResult((boolean) result.optBoolean("success"));
                },
                errorCallback));
    }

    public interface DeleteChannelCallback
    {
        void onResult(boolean deleteChannel);
    }
    
    /**
     * Builds one User per entry of the "members" array and delivers the list through
     * MembersCallback.
     */
    public void getMembers( final ChannelLookupRequest requestBuilder, final ChannelApi.MembersCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/members";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(
                jsonResult -> {
                    ArrayList<User> users = new ArrayList<>();
                    JSONArray members = jsonResult.optJSONArray("members");
                    // A response without a members array produces an empty list, and the result
                    // callback is still invoked.
                    if (members != null) {
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject member = members.optJSONObject(i);
                            users.add(new User(member));
                        }

                    }
                    resultCallback.onResult(users);
                },
                errorCallback));
    }

    public interface MembersCallback
    {
        void onResult(ArrayList<User> users);
    }
    
    /**
     * The whole response is not parsed; only the object under "channel" is handed to the Channel
     * constructor.
     */
    public void createChannel(final CreateChannelRequest requestBuilder, final CreateChannelCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/create";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(
                jsonResult -> resultCallback.onResult(new Channel(jsonResult.optJSONObject("channel"))),
                errorCallback));
    }

    public interface CreateChannelCallback
    {
        void onResult(Channel channel);
    }
    
    /**
     * Like the other boolean endpoints, it maps a missing or non-boolean "success" field to false.
     */
    public void createInvite(final ChannelMessageRequest requestBuilder, final CreateInviteCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/createInvite";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            resultCallback.onResult((boolean) result.optBoolean("success"));
        }, errorCallback));
    }

    public interface CreateInviteCallback
    {
        void onResult(boolean createInvite);
    }
    
    /**
     * Changes the channel password; the outcome is the "success" flag, defaulting to false.
     */
    public void editPassword(final ChannelPasswordRequest requestBuilder, final EditPasswordCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/editPassword";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            resultCallback.onResult((boolean) result.optBoolean("success"));
        }, errorCallback));
    }

    public interface EditPasswordCallback
    {
        void onResult(boolean editPassword);
    }
    
    /**
     * Converts each entry of the "files" array into a cloud File model, keeping the server's
     * order.
     */
    public void getFiles(final ChannelPagedRequest requestBuilder, final FilesCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/files";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            final ArrayList<File> files = new ArrayList<File>();
            final JSONArray filesArray = result.optJSONArray("files");
            for(int i = 0; i < filesArray.length(); i++) {
                files.add(new File(filesArray.optJSONObject(i)));
            }
            resultCallback.onResult(files);

        }, errorCallback));
    }

    public interface FilesCallback
    {
        void onResult(ArrayList<File> files);
    }
    
    /**
     * Returns both the channel and its parsed member list, reading both from the same JSON object.
     */
    public void getChannelInfo(final CompanyChannelRequest requestBuilder, final ChannelInfoCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/info";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            // The channel object is read from the key "channels" (plural) here, unlike the
            // "channel" key used by create, rename and the moderator calls.
            JSONObject channelJSON = result.optJSONObject("channels");
            final ArrayList<User> users = new ArrayList<>();
            JSONArray members = channelJSON.optJSONArray("members");
            if (members != null) {
                for (int i = 0; i < members.length(); i++) {
                    JSONObject member = members.optJSONObject(i);
                    // Entries with at most one key are skipped, so a member object holding a
                    // single field such as only an identifier is not turned into a User; an object
                    // with two or more keys is kept.
                    if (member != null && member.length() > 1) users.add(new User(member));
                }
            }
            resultCallback.onResult(new Channel(channelJSON), users);
        }, errorCallback));
    }

    public interface ChannelInfoCallback
    {
        void onResult(final Channel channel, final ArrayList<User> members);
    }
    
    /**
     * Takes a ChannelPasswordUpdateRequest, so joining can carry a password; the result is the
     * "success" flag, false if absent.
     */
    public void joinChannel(final ChannelPasswordUpdateRequest requestBuilder, final JoinChannelCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/join";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            resultCallback.onResult((boolean) result.optBoolean("success"));
        }, errorCallback));
    }

    public interface JoinChannelCallback
    {
        void onResult(boolean joinChannel);
    }
    
    /**
     * Reports whether leaving succeeded via the "success" flag, which defaults to false.
     */
    public void leaveChannel(final ChannelOnlyRequest requestBuilder, final LeaveChannelCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/leave";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            resultCallback.onResult((boolean) result.optBoolean("success"));
        }, errorCallback));
    }

    public interface LeaveChannelCallback
    {
        void onResult(boolean leaveChannel);
    }
    
    /**
     * Returns the renamed channel as parsed from the response.
     */
    public void renameChannel(final ChannelRenameRequest requestBuilder, final RenameChannelCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/rename";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            JSONObject channel = result.optJSONObject("channel");
            // When the response has no "channel" object, neither the result nor the error callback
            // is called.
            if (channel != null) resultCallback.onResult(new Channel(channel));
        }, errorCallback));
    }

    public interface RenameChannelCallback
    {
        void onResult(Channel rename);
    }

    /**
     * The lint suppression keeps a HashMap for the user map where Android lint would suggest a
     * SparseArray.
     */
    @SuppressLint("UseSparseArrays")
    public void getSubscribedChannels(final CompanyTimestampRequest requestBuilder, final SubscribedChannelsCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        // Collects the subscribed channels and a combined member list across all of them in one
        // pass; the path spelling "subscripted" is part of the endpoint URL.
        String url = baseUrl + "/channels/subscripted";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            JSONArray channelsJSON = result.optJSONArray("channels");
            ArrayList<Channel> channels = new ArrayList<>();
            // Mitglieder aller Kanäle, nach Nutzer-ID zusammengeführt
            Map<Object, User> users = new HashMap<>();

            // Null entries in the channel array are skipped entirely, neither their members nor
            // the channel itself are added.
            for(int i = 0; i < channelsJSON.length(); i++) {
                JSONObject json = channelsJSON.optJSONObject(i);

                if (json != null) {
                    JSONArray members = json.optJSONArray("members");
                    if (members != null) {
                        for (int j = 0; j < members.length(); j++) {
                            JSONObject member = members.optJSONObject(j);
                            // Same filter as in getChannelInfo: member objects with only one key
                            // are ignored.
                            if (member != null && member.length() > 1) {
                                final User user = new User(member);
                                // Keying by user id merges duplicates, for example a user with id
                                // 7 in channels A and B yields a single entry, and the User parsed
                                // last replaces the earlier one.
                                users.put(user.getId(), user);
                            }
                        }
                    }
                    channels.add(new Channel(json));
                }
            }
            // Users come out in HashMap iteration order, not in the order they appeared in the
            // response; channels keep the response order.
            resultCallback.onResult(channels, new ArrayList<>(users.values()));
        }, errorCallback));
    }

    public interface SubscribedChannelsCallback
    {
        void onResult(ArrayList<Channel> channels, ArrayList<User> users);
    }


    /**
     * Answers with the channel after the user was removed, parsed from the "channel" key, and
     * reuses RemoveUserCallback.
     */
    public void removeUser(final ChannelUserRequest requestBuilder, final RemoveUserCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/removeUser";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            resultCallback.onResult(new Channel(result.optJSONObject("channel")));
        }, errorCallback));
    }

    public interface RemoveUserCallback
    {
        void onResult(Channel channel);
    }
    
    /**
     * Turns every entry of the "channels" array into a Channel, in response order, and delivers
     * the list through ChannelListCallback.
     */
    public void getRecommendations(final CompanyRequest requestBuilder, final ChannelListCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/recommendations";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            JSONArray channelsJSON = result.optJSONArray("channels");
            ArrayList<Channel> channels = new ArrayList<>();

            for(int i = 0; i < channelsJSON.length(); i++) {
                channels.add(new Channel(channelsJSON.optJSONObject(i)));
            }
            resultCallback.onResult(channels);
        }, errorCallback));
    }

    public interface ChannelListCallback
    {
        void onResult(ArrayList<Channel> recommendations);
    }
    
    /**
     * Shares RemoveUserCallback with removeUser because this endpoint also answers with the
     * updated channel under "channel".
     */
    public void removeModeratorStatus(final ChannelUserRequest requestBuilder, final RemoveUserCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/removeModeratorStatus";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            resultCallback.onResult(new Channel(result.optJSONObject("channel")));
        }, errorCallback));
    }
    
    /**
     * Parses the same "channels" array layout as getRecommendations and reports through the same
     * ChannelListCallback.
     */
    public void getVisibleChannels(final CompanyRequest requestBuilder, final ChannelListCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/visible";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            JSONArray channelsJSON = result.optJSONArray("channels");
            ArrayList<Channel> channels = new ArrayList<>();

            for(int i = 0; i < channelsJSON.length(); i++) {
                channels.add(new Channel(channelsJSON.optJSONObject(i)));
            }
            resultCallback.onResult(channels);
        }, errorCallback));
    }
    
    /**
     * Mirror of removeModeratorStatus on the addModeratorStatus path; the updated channel goes to
     * RemoveUserCallback.
     */
    public void addModeratorStatus(final ChannelUserRequest requestBuilder, final RemoveUserCallback resultCallback, final SignedRequestTask.ResultListener errorCallback)
    {
        String url = baseUrl + "/channels/addModeratorStatus";
        client.execute(url, requestBuilder, new SignedRequestTask.CallbackPair(result -> {
            resultCallback.onResult(new Channel(result.optJSONObject("channel")));
        }, errorCallback));
    }

}
