/*
 * Fetches user data from the /users endpoints: a listing for a company request, details for one
 * user, and details for a list of ids. Each method parses the JSON reply into User or UserInfo
 * objects before calling back. Failures are reported through the shared error listener.
 */
package de.weldetia.stashcat_api.endpoints;

import de.weldetia.stashcat_api.network.SignedRequestTask;
import de.weldetia.stashcat_api.model.auth.UserInfo;
import de.weldetia.stashcat_api.model.d.ContentInfo;
import de.weldetia.stashcat_api.model.user.User;
import de.weldetia.stashcat_api.request.company.CompanyRequest;
import de.weldetia.stashcat_api.request.company.UserIdsRequest;
import de.weldetia.stashcat_api.request.company.UserRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserApi {
  public interface UserListCallback {
    void onResult(ArrayList<User> users);
  }
  
  public interface UserInfoCallback {
    void onResult(UserInfo userInfo);
  }
  
  public interface UsersCallback {
    void onResult(ArrayList<User> users);
  }
  
  private final ConnectionManager client;
  private final String baseUrl;
  
  
  /**
   * Only code in this package can construct it, and a null or empty base URL throws
   * IllegalStateException.
   */
  UserApi(ConnectionManager client, String baseUrl) {
    this.client = client;
    if (baseUrl == null || baseUrl.isEmpty()) {
      throw new IllegalStateException("API: URL wurde nicht gesetzt.");
    }
    this.baseUrl = baseUrl;
  }
  
  
  /**
   * @param excludedUser id of a user that is left out of the result
   */
  public void listUsers(CompanyRequest requestData, final long excludedUser, UserListCallback callback, SignedRequestTask.ResultListener errorListener) {
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> {
      JSONArray jsonUsers = json.optJSONArray("users");
      ArrayList<User> users = new ArrayList<>();
      // Users keep their reply order, and one whose id equals excludedUser is skipped. Example:
      // excludedUser 7 with ids 3, 7, 9 yields 3 and 9.
      for (int i = 0; i < jsonUsers.length(); i++) {
        User u = new User(jsonUsers.optJSONObject(i));
        if (u.getId() != excludedUser) {
          users.add(u);
        }
      }
      callback.onResult(users);
    }, errorListener);
    client.execute(baseUrl + "/users/listing", requestData, pair);
  }
  
  public void getUserInfo(UserRequest requestData, UserInfoCallback callback, SignedRequestTask.ResultListener errorListener) {
    // The full URL serves both as the request target and as the task id in the error stub below.
    final String taskId = baseUrl + "/users/info";
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> {
      JSONObject jUser = json.optJSONObject("user");
      if (jUser != null) {
        callback.onResult(new UserInfo(jUser));
      } else {
        // A reply without a user object is turned into an error through the error listener. A
        // parsed reply therefore reaches exactly one of the two callbacks.
        ContentInfo stub = new ContentInfo("JsonObject for userinfo was null", taskId);
        errorListener.onResult(stub);
      }
    }, errorListener);
    client.execute(taskId, requestData, pair);
  }
  
  public void getUserInfos(UserIdsRequest requestData, UsersCallback callback, SignedRequestTask.ResultListener errorListener) {
    SignedRequestTask.CallbackPair pair = new SignedRequestTask.CallbackPair(json -> {
      JSONArray jUsers = json.optJSONArray("users");
      ArrayList<User> users = new ArrayList<>();
      for (int i = 0; i < jUsers.length(); i++) {
        // Unlike listUsers, no user is filtered out here, and every entry becomes a User in reply
        // order.
        users.add(new User(jUsers.optJSONObject(i)));
      }
      callback.onResult(users);
    }, errorListener);
    client.execute(baseUrl + "/users/infos", requestData, pair);
  }
}
