/*
 * Gathers diagnostic and device information for error and log reports, and offers small helpers
 * for installed apps, settings dialogs and notification ringtones. writeLogFile and
 * writeStackTraceFile each write one JSON object holding either the collected logs or a stack
 * trace next to a SystemInfo object. getSystemInfoJson builds that object and nests
 * getSettingsJson, which in turn nests notification, media-usage and muted-chat sections read from
 * SettingsManager, NotificationSettings, DoNotDisturbStore and ChatManager. Each JSON builder
 * catches its own exceptions and returns whatever it filled in so far, so one failing section does
 * not discard the others. The ringtone helpers read the notification ringtones through a
 * RingtoneManager cursor.
 */
package de.weldetia.stashcat.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.model.DoNotDisturbStore;
import de.weldetia.stashcat.model.NotificationSettings;
import de.weldetia.stashcat.model.apps.AppInfo;
import de.weldetia.stashcat.settings2.SettingsManager;
import de.weldetia.stashcat.chat.ChatManager;
import de.weldetia.stashcat_api.model.b.Company;
import de.weldetia.stashcat_api.model.channel.Channel;
import de.weldetia.stashcat_api.model.messages.Conversation;
import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtils {

	private static String LOG_TAG = ReportUtils.class.getSimpleName();

	/**
	 * Checks each package name in input order and builds an AppInfo only for installed ones;
	 * missing packages are skipped, so ["a", "b"] with only "b" installed gives a one-element
	 * list, and an empty array gives an empty list.
	 */
	public static List<AppInfo> getInstalledAppInfos(Activity activity, String[] package_names){
		List<AppInfo> app_list = new ArrayList<>();
		for(String appPackage: package_names){
			boolean app_installed = isPackageInstalled(activity, appPackage);
			if(app_installed){
				String appName = getAppLabel(activity, appPackage);
				Drawable appIcon = getAppIcon(activity, appPackage);
				app_list.add(new AppInfo(appName,appPackage, appIcon));
			}
		}
	return app_list;
	}

	/**
	 * The positive button opens the system Wi-Fi settings screen; the negative button only cancels
	 * the dialog.
	 */
	public static void showNoInternetDialog(Activity activity){
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.no_internet_connection_title))
				.setMessage(activity.getString(R.string.no_internet_connection_message_perform_action))
				.setPositiveButton(activity.getText(R.string.settings), (d, w) -> {
					activity.startActivity(new Intent(android.provider.Settings
							.ACTION_WIFI_SETTINGS));
				})
				.setNegativeButton(activity.getString(R.string.close), (d, w) ->{
					d.cancel();
				})
				.create();
		dialog.show();
	}

	/**
	 * Creates the file if needed, fetches the stored logs from StashLog and writes them as JSON
	 * under "Log" beside "SystemInfo". If building or the first write throws, a second write of
	 * the writer's content is tried; an IOException from createNewFile or that second write is
	 * logged, and an OutOfMemoryError from large logs is logged instead of crashing.
	 */
	public static void  writeLogFile(File file){

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			String logs;
			logs = StashLog.getLogs(App.getAppContext(),true);

			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);


			try {
				JSONObject fileContent = new JSONObject();
				JSONObject systemInfo  = getSystemInfoJson();
				fileContent.put("Log", logs);
				// getSystemInfoJson runs a second time here, so the stored object comes from this
				// call, not from the one two lines up.
				fileContent.put("SystemInfo", getSystemInfoJson());
				FileCacheUtils.writeFile(file, fileContent.toString());
			} catch (Exception e) {
				FileCacheUtils.writeFile(file, writer.toString());
			}

		} catch (IOException e) {
			StashLog.error(LOG_TAG, "Can not write to the File", e);
		} catch (OutOfMemoryError e) {
			StashLog.error(LOG_TAG, "handleException - writeFile - OutOfMemoryError" + e.getMessage());
		}
	}

	/**
	 * Renders the throwable's stack trace into a string first, so the same text serves the JSON
	 * body, the plain-text fallback written if JSON building or writing throws, and the final
	 * error log.
	 */
	public static void  writeStackTraceFile(File file, Throwable ex){
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);

		try {
			try {
				JSONObject fileContent = new JSONObject();
				fileContent.put("Stacktrace", writer.toString());
				fileContent.put("SystemInfo", getSystemInfoJson());

				FileCacheUtils.writeFile(file, fileContent.toString());
			} catch (Exception e) {
				FileCacheUtils.writeFile(file, writer.toString());
			}
		} catch (IOException ioe) {
			StashLog.error(LOG_TAG, "Can not write to the File", ioe);
		} catch (OutOfMemoryError e) {
			StashLog.error(LOG_TAG, "handleException - writeFile - OutOfMemoryError" + e.getMessage());
		}
		// Runs after every outcome, so the stack trace reaches the log even when the file could
		// not be written.
		StashLog.error(LOG_TAG, writer.toString());
	}

	/**
	 * Returns an empty string when the app's own package info cannot be found.
	 */
	public static String getAppVersionName() {
			String versionName = "";
			try {
				versionName = App.getAppContext().getPackageManager()
						.getPackageInfo(App.getAppContext().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionName;
		}

		/**
		 * Example: app name N, SDK 28, manufacturer Maker, model M1 and version 2.0 give
		 * "N-Android28-Maker_M1-v2.0". If the package lookup fails, versionName stays empty and
		 * the result ends with "-", with the stack trace logged instead of the info line.
		 */
		public static String buildSystemInfo(Context context){
			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			int version = android.os.Build.VERSION.SDK_INT;
			String versionRelease = android.os.Build.VERSION.RELEASE;
			String versionName = "";
			try {
				versionName = "v" + context.getPackageManager()
				                           .getPackageInfo(context.getPackageName(),
				                                           0).versionName;

				StashLog.info("SystemUtils", "manufacturer %s\n" +
								"model %s\n" +
								"version %d\n" +
								"versionRelease %s\n" +
								"Version stashcat %s",
						manufacturer,
						model,
						version,
						versionRelease,
						versionName);
			} catch (PackageManager.NameNotFoundException e) {
				StashLog.info(LOG_TAG,Log.getStackTraceString(e));
			}

			return context.getString(R.string.app_name) + "-Android"
					+ version + "-" +
					manufacturer + "_" + model + "-" + versionName;
		}

	/**
	 * JSONObject.put can throw, so the catch keeps whatever keys were added before the failure;
	 * "settings" is added last and nests the whole settings tree.
	 */
	private static JSONObject getSystemInfoJson(){

		JSONObject systemInfo = new JSONObject();
		try {
			systemInfo.put("stashcatApp", "com.example.messenger");
			systemInfo.put("stashcatVersion", "1.7.9");
			systemInfo.put("androidVersion", Build.VERSION.SDK_INT );
			systemInfo.put("manufacturer", android.os.Build.MANUFACTURER);
			systemInfo.put("device", android.os.Build.MODEL);
			systemInfo.put("timestamp", new Date().toString());
			systemInfo.put("settings", getSettingsJson());
		}catch (Exception e) {
			StashLog.error(LOG_TAG,"Can not prepare JSONobject", e);
		}
		return systemInfo;
	}

	/**
	 * Not cancelable, so the only way out is OK, which opens the system location source settings.
	 */
	public static void showLocationSettingsDialog(Activity activity) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(App.getAppContext().getResources().getString(R.string.title_cant_get_location))
				.setMessage(App.getAppContext().getResources().getString(R.string.info_cant_get_location))
				.setCancelable(false)
				.setPositiveButton(App.getAppContext().getResources().getString(R.string.ok), (d, w) -> {
					activity.startActivity(new Intent(android.provider.Settings
							.ACTION_LOCATION_SOURCE_SETTINGS));
				})
				.create();
		dialog.show();
	}

	/**
	 * Returns null when the package is unknown, so callers building AppInfo may receive a null
	 * icon.
	 */
	private static Drawable getAppIcon(Activity activity, String packageName) {
		PackageManager pm = activity.getPackageManager();
		Drawable icon = null;
		try {
			icon = pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * A package counts as installed unless PackageManager throws NameNotFoundException for it.
	 */
	private static boolean isPackageInstalled(Activity activity, String packagename) {
		PackageManager pm = activity.getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			installed = false;
		}
		return installed;
	}

	/**
	 * Falls back to "unknown" when the package cannot be found.
	 */
	private static String getAppLabel(Activity activity, String packagename) {

		PackageManager pm = activity.getPackageManager();
		CharSequence label = "unknown";
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(packagename, 0);
			label = pm.getApplicationLabel(appinfo);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return label.toString();
	}

	/**
	 * -1 selects the localized default-sound label; any other id is looked up in a freshly built
	 * ringtone map, and an id not present there yields null.
	 */
	public static String getRingtoneTitle(Context context, int ringtoneId) {
		String ringtoneTitle;
		if(ringtoneId != -1) {
			ringtoneTitle = (getRingtones(context)).get(ringtoneId);
		} else {
			ringtoneTitle = context.getString(R.string.default_sound);
		}
		return ringtoneTitle;
	}

	/**
	 * Scans every notification ringtone row; on a match it keeps that row's URI column, and the
	 * last matching row wins. Example: id 5 on a row whose URI column is "base" gives "base/5"; if
	 * no row has id 5, the method returns null.
	 */
	@Nullable
	public static Uri getRingtoneUri(Context context, int ringtoneId){
		Uri ringtoneUri = null;
		RingtoneManager ringtonManager = new RingtoneManager(context);
		ringtonManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = ringtonManager.getCursor();

		String basePath = "";
		boolean isInternal = false;
		int alarmId = ringtoneId;
		while (cursor.moveToNext()) {
			if (cursor.getInt(RingtoneManager.ID_COLUMN_INDEX) == alarmId) {
				isInternal = true;
				basePath = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
			}
		}

		if(isInternal){
			ringtoneUri = Uri.parse(basePath + "/" + alarmId);
		}
		return ringtoneUri;
	}

	/**
	 * Maps each notification ringtone's id to its title; if two rows share an id, the later row's
	 * title replaces the earlier one.
	 */
	public static Map<Integer, String> getRingtones(Context context){
		RingtoneManager ringtoneManager = new RingtoneManager(context);
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor cursor = ringtoneManager.getCursor();

		Map<Integer, String> ringtones = new HashMap<>();
		while (cursor.moveToNext()) {
			int id = cursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
			String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			ringtones.put(id, title);
		}
		return ringtones;
	}

	/**
	 * When no company is stored, "Status: " is the empty string; the other three sections are
	 * still filled in.
	 */
	private static JSONObject getSettingsJson(){
		JSONObject settings = new JSONObject();

		SettingsManager settingsFileCache = App.getFileCache();
		Company companyStatus = settingsFileCache.getCompany();

		String status = companyStatus != null
				? companyStatus.getName() + " -> Notifications: " + companyStatus.isNotifications()
				: "";

		try {
			settings.put("Status: ", status);
			settings.put("Notofications", getNotificationJson());
			settings.put("MediaUsages" , getMediaUsagesJson());
			settings.put("Muted chats", getMutedChatsJson());
		}catch (Exception e) {
			StashLog.error(LOG_TAG,"Can not prepare JSONobject for SettingsValues", e);
		}
		return settings;
	}

	/**
	 * Reads sync and per-chat-type notification flags from NotificationSettings, the language from
	 * SettingsManager and the do-not-disturb summary as a JSON array, and puts them under fixed
	 * keys.
	 */
	private static JSONObject getNotificationJson(){
		SettingsManager settingsFileCache = App.getFileCache();
		NotificationSettings notificationSettings = new NotificationSettings(App.getAppContext());
		DoNotDisturbStore doNotDisturbStore = new DoNotDisturbStore(App.getAppContext());

		boolean sync = notificationSettings.getSync();

		String language = settingsFileCache.getLanguage();

		boolean vibration_channels = notificationSettings.getChannelsNotify();
		boolean vibration_chats = notificationSettings.getChatsNotify();

		JSONObject settings = new JSONObject();
		JSONArray settDND = doNotDisturbStore.getSummary();
		try {
			settings.put("Syncronisation active", sync);
			settings.put("Notification channels", vibration_channels);
			settings.put("Notification conversations", vibration_chats);
			settings.put("Push-ID", language);
			settings.put("Active DND", settDND);
		} catch (Exception e) {
			StashLog.error(LOG_TAG,"Can not prepare JSONobject for getNotification", e );
		}
		return settings;
	}

	/**
	 * Keeps muted channels and muted conversations in two separate arrays of one object.
	 */
	private static JSONObject getMutedChatsJson(){
		JSONObject settings = new JSONObject();
		try {
			settings.put("Muted Channels", getMutedChannelsJson());
			settings.put("Muted Conversations", getMutedConversationsJson());
		} catch (Exception e) {
			StashLog.error(LOG_TAG,"Can not prepare JSONobject for getMutedChats", e );
		}
		return settings;
	}

	/**
	 * Lists each known conversation whose mute date is after the epoch as "name, until: formatted
	 * date" with a trailing newline; conversations not muted do not appear.
	 */
	private static JSONArray getMutedConversationsJson() {
		ArrayList<Conversation> allKnownConversations = ChatManager.INSTANCE.getConversationsArray();
		JSONArray mutedConversationsInfo = new JSONArray();

		for(Conversation conversation : allKnownConversations) {
			Date muteDate = conversation.getMutedUntil();
			if (muteDate.getTime() > 0) {
				mutedConversationsInfo.put(conversation.getName() + ", until: " + DateFormatter.formatDateTime(App.getAppContext(), muteDate) + "\n");
			}
		}
		return mutedConversationsInfo;
	}

	private static JSONArray getMutedChannelsJson(){
		ArrayList<Channel> allKnownChannels = ChatManager.INSTANCE.getChannelsArray();
		JSONArray mutedChannelsInfo = new JSONArray();

		for(Channel channel: allKnownChannels){
			Date muteDate = channel.getMutedUntil();
			// Channels with a null mute date or one at or before the epoch are left out of the
			// report.
			if(muteDate != null && muteDate.getTime() > 0){
				mutedChannelsInfo.put(channel.getName() + ", until: " + DateFormatter.formatDateTime(App.getAppContext(), muteDate) + "\n");
			}
		}
		return mutedChannelsInfo;
	}

	/**
	 * Splits media settings into an automatic-download part and an upload part.
	 */
	private static JSONObject getMediaUsagesJson(){
		JSONObject settings = new JSONObject();
		try{
			settings.put("Download", getMediaDownloadJson());
			settings.put("Upload", getMediaUploadJson());
		}catch (Exception e) {
			StashLog.error(LOG_TAG,"Can not prepare JSONobject for getMediaUsages", e);
		}
		return settings;
	}

	/**
	 * Reports the image size configured for uploads over Wi-Fi and over cellular, each as its
	 * localized text.
	 */
	private static JSONObject getMediaUploadJson(){
		JSONObject settings = new JSONObject();
		SettingsManager settingsFileCache = App.getFileCache();

		try {
			settings.put("WiFi" , settingsFileCache.getWifiImageSize().getText(App.getAppContext()));
			settings.put("Cellular" , settingsFileCache.getCellularImageSize().getText(App.getAppContext()));
		}catch (Exception e) {
			StashLog.error(LOG_TAG,"Can not prepare JSONobject for getMediaUsages", e);
		}
		return settings;
	}

	/**
	 * Nests the Wi-Fi and cellular automatic-download objects, each with its four media flags.
	 */
	private static JSONObject getMediaDownloadJson(){
		JSONObject settings = new JSONObject();
		try{
			settings.put("WiFi", getMediaAutoDownloadWifiJson());
			settings.put("Cellular", getMediaAutoDownloadCellularJson());
		}catch (Exception e) {
			StashLog.error(LOG_TAG,"Can not prepare JSONobject for getMediaUsages", e);
		}
		return settings;
	}

	/**
	 * The WiFi auto-download settings are reported for audio, documents, images
	 * and videos, in that order.
	 */
	private static JSONObject getMediaAutoDownloadWifiJson(){
		// All four flags are read before the JSON is built, so a failing put cannot leave a
		// setting unread.
		SettingsManager settingsFileCache = App.getFileCache();
		boolean wifi_audio = settingsFileCache.getWifiAutoDownloadAudio();
		boolean wifi_doc = settingsFileCache.getWifiAutoDownloadDocuments();
		boolean wifi_image = settingsFileCache.getWifiAutoDownloadImages();
		boolean wifi_video = settingsFileCache.getWifiAutoDownloadVideos();

		JSONObject settings = new JSONObject();
		try {
			settings.put("Audio", wifi_audio);
			settings.put("Documents", wifi_doc);
			settings.put("Images", wifi_image);
			settings.put("Videos", wifi_video);
		}catch (Exception e) {
			StashLog.error(LOG_TAG,"Can not prepare JSONobject for getMediaAutoDownloadWifi", e);
		}
		return settings;
	}

	/**
	 * The cellular auto-download settings are reported the same way.
	 */
	private static JSONObject getMediaAutoDownloadCellularJson(){
		// Reads the four cellular flags from SettingsManager under the same keys as the Wi-Fi
		// section, so the two objects can be compared key by key.
		SettingsManager settingsFileCache = App.getFileCache();
		boolean cellular_audio = settingsFileCache.getCellularAutoDownloadAudio();
		boolean cellular_doc = settingsFileCache.getCellularAutoDownloadDocuments();
		boolean cellular_image = settingsFileCache.getCellularAutoDownloadImages();
		boolean cellular_video = settingsFileCache.getCellularAutoDownloadVideos();

		JSONObject settings = new JSONObject();
		try {
			settings.put("Audio", cellular_audio);
			settings.put("Documents", cellular_doc);
			settings.put("Images", cellular_image);
			settings.put("Videos", cellular_video);
		}catch (Exception e) {
			 StashLog.error(LOG_TAG,"Can not prepare JSONobject for getMediaAutoDownloadCellularForExport", e);
		}
		return settings;
	}

}
