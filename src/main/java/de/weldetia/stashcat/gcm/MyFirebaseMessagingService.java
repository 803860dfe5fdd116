/*
 * A Firebase messaging service whose onMessageReceived body is empty, so an incoming message
 * triggers no action here. Its API client field is taken from ApiProvider when the service is
 * created.
 */
package de.weldetia.stashcat.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat_api.endpoints.ApiClient;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	protected final ApiClient apiInstance = ApiProvider.getApiClient();

	private String logTag = MyFirebaseMessagingService.class.getSimpleName();
	private static boolean initialized = false;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}
}
