/*
 * Checks and requests Android runtime permissions for the camera, audio recording, storage and
 * location, and reacts to the results. Each request method passes every permission to
 * addPermissionToRequest, which adds it to a list only if it is not yet granted, and then calls
 * requestPermissions with a fixed request code. handlePermissionResult switches on that code,
 * merges the returned arrays into a map of permission to result, and on success rechecks the live
 * state before opening the camera, video recorder, audio target, file picker or location picker
 * through ComponentUtils. The codes used by requestCamera, requestVideoPermissions,
 * requestStoragePermissions, requestAudioRecordingPermissions and requestLocation must stay equal
 * to the case labels, or the follow-up action never runs.
 */
package de.weldetia.stashcat.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import de.heinkingmedia.stashcat.stashlog.StashLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils {

	private static String LOG_TAG = PermissionUtils.class.getSimpleName();
	/**
	 * Same string as Manifest.permission.WRITE_EXTERNAL_STORAGE; this form is the key in the
	 * result maps of handlePermissionResult, so the two must match for a returned result to
	 * replace the default entry.
	 */
	private static String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static String READ_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
	private static String CAMERA_PERMISSION = "android.permission.CAMERA";
	private static String FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
	private static String COARSE_LOCATION_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";
	private static String AUDIO_PERMISSION = "android.permission.RECORD_AUDIO";
	
	/**
	 * Requests the camera permission under the caller's code; requestPermissions and
	 * checkSelfPermission exist on Activity only from API 23, and the annotation only silences
	 * lint, so callers must not reach this on older devices.
	 */
	@TargetApi(Build.VERSION_CODES.M)
    public static void requestCameraPermission(Activity activity,
                                               final int requestCode) {
        List<String> requests = new ArrayList<>();

        // A false return means the camera permission was just added to the list and no rationale
        // is advised, which is the case logged here.
        if (!addPermissionToRequest(activity, requests, CAMERA_PERMISSION)) {
            StashLog.debug(LOG_TAG, "requesting Camera");
        }


        // When everything is already granted the list stays empty, no dialog appears and no result
        // callback follows.
        if (requests.size() > 0) {
            activity.requestPermissions(requests.toArray(new String[requests.size()]), requestCode);
        }
    }

	/**
	 * The permissions and grantResults arrays must be parallel: each loop reads grantResults[i]
	 * for every permissions[i], so a shorter grantResults throws. Each map is seeded with 0, the
	 * value of PackageManager.PERMISSION_GRANTED, so a permission missing from the arrays counts
	 * as granted until the live recheck.
	 */
	public static void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
            case 124: {
                Map<String, Integer> storageAndCameraRequest = new HashMap<>();
                storageAndCameraRequest.put(WRITE_STORAGE_PERMISSION, 0);
                storageAndCameraRequest.put(READ_STORAGE_PERMISSION, 0);
                storageAndCameraRequest.put(CAMERA_PERMISSION, 0);
                for (int i = 0; i < permissions.length; i++) {
                    storageAndCameraRequest.put(permissions[i], grantResults[i]);
                }
                // A toast appears if any one of write storage, read storage or camera came back
                // non-zero; nothing else happens on success.
                if (!(storageAndCameraRequest.get(WRITE_STORAGE_PERMISSION) == 0
                        && storageAndCameraRequest.get(READ_STORAGE_PERMISSION) == 0
                        && storageAndCameraRequest.get(CAMERA_PERMISSION) == 0)) {
                    Toast.makeText(activity, "Some Permission is Denied", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case 248: {
                Map<String, Integer> cameraRequest = new HashMap<>();
                cameraRequest.put(CAMERA_PERMISSION, 0);
                for (int i = 0; i < permissions.length; i++) {
                    cameraRequest.put(permissions[i], grantResults[i]);
                }
                // Example: permissions ["android.permission.CAMERA"], grantResults [-1] replaces
                // the seeded 0 with -1, so only the debug log runs; with empty arrays the seed 0
                // stays and the live check below decides.
                if (cameraRequest.get(CAMERA_PERMISSION) == 0) {
                    // The live check guards against opening the camera when the map said granted
                    // only because of its seeded default.
                    if (hasCameraPermission(activity)) {
						ComponentUtils.openCamera(activity);
                    }

                } else {
                    StashLog.debug(LOG_TAG, "Some Permission is Denied");
                }
            }
            break;
            case 1984: {
                Map<String, Integer> cameraRequest = new HashMap<>();
                cameraRequest.put(AUDIO_PERMISSION, 0);
                for (int i = 0; i < permissions.length; i++) {
                    cameraRequest.put(permissions[i], grantResults[i]);
                }
                if (cameraRequest.get(AUDIO_PERMISSION) == 0) {
                    if (hasAudioPermission(activity)) {
						ComponentUtils.openTargetFragment(activity);
                    }
                } else {
                    StashLog.debug(LOG_TAG, "Some Permission is Denied");
                }
            }
            break;
            case 249: {
                Map<String, Integer> cameraRequest = new HashMap<>();
                cameraRequest.put(CAMERA_PERMISSION, 0);
                cameraRequest.put(AUDIO_PERMISSION, 0);
                for (int i = 0; i < permissions.length; i++) {
                    cameraRequest.put(permissions[i], grantResults[i]);
                }
                // Both camera and audio must be 0 in the map, yet only the camera permission is
                // checked live before the recorder opens.
                if (cameraRequest.get(CAMERA_PERMISSION) == 0 && cameraRequest.get(AUDIO_PERMISSION)
                        == 0) {
                    if (hasCameraPermission(activity)) {
						ComponentUtils.openVideoRecorder(activity);
                    }
                } else {
                    StashLog.debug(LOG_TAG, "Some Permission is Denied");
                }
            }
            break;
            case 993: {
                if (isLocationResultGranted(requestCode, permissions, grantResults)) {
                    // Passing false rereads the live location state without issuing a new request,
                    // so a denial here cannot loop into another dialog.
                    if (checkLocationWithRequest(activity, false)) {
                        StashLog.info(LOG_TAG, "doUseMapViewToSendLocation after " +
                                "handlePermissionResult");
                    }
                }
            }
            break;
            case 992: {
                if (isLocationResultGranted(requestCode, permissions, grantResults)) {
                    if (checkLocationWithRequest(activity, false)) {
                        StashLog.info(LOG_TAG, "doUseMapViewToSendLocation after " +
                                "handlePermissionResult");
                        // Only this branch opens the location picker; after the same checks the
                        // 993 branch just logs.
                        ComponentUtils.openLocationPicker(activity);
                    }
                }
            }
            break;
			case 496:{
				// The helper compares the request code again itself, so it can also be called
				// without going through this switch.
				handleStoragePermissionResult(activity, requestCode, permissions, grantResults);
			}
			break;
		}
	}


	/**
	 * Storage counts as available only when both write and read are granted.
	 */
	public static boolean hasStoragePermissions(Activity activity) {
		return hasWriteStoragePermission(activity) && hasReadStoragePermission(activity);
	}

	private static boolean hasWriteStoragePermission(Activity activity) {
		return activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED;
	}

	private static boolean hasReadStoragePermission(Activity activity) {
		return activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true only for request code 992 when both coarse and fine location end up as
	 * PERMISSION_GRANTED; any other request code yields false without reading the arrays.
	 */
	public static boolean isLocationResultGranted(int requestCode, String[] permissions, int[] grantResults) {
		boolean success = false;
		if (requestCode == 992) {
			//Handle permission granted/rejected
			Map<String, Integer> perms = new HashMap<>();
			// Initial
			perms.put(COARSE_LOCATION_PERMISSION, 0);
			perms.put(FINE_LOCATION_PERMISSION, 0);
			// Fill with results
			for (int i = 0; i < permissions.length; i++) {
				// A result for a permission other than the two seeded keys is stored too but never
				// read.
				perms.put(permissions[i], grantResults[i]);
			}
			// Check for both location permissions
			if (perms.get(COARSE_LOCATION_PERMISSION) == PackageManager.PERMISSION_GRANTED && perms.get(FINE_LOCATION_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
				// All Permissions Granted
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Opens the file picker after a 496 result in which write and read storage are both 0, again
	 * confirmed against the live state; otherwise only logs.
	 */
	private static void handleStoragePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 496) {
			Map<String, Integer> storageRequest = new HashMap<>();
			storageRequest.put(WRITE_STORAGE_PERMISSION, 0);
			storageRequest.put(READ_STORAGE_PERMISSION, 0);
			for (int i = 0; i < permissions.length; i++) {
				storageRequest.put(permissions[i], grantResults[i]);
			}
			if (storageRequest.get(WRITE_STORAGE_PERMISSION) == 0 &&
			    storageRequest.get(READ_STORAGE_PERMISSION) == 0) {
				if (hasStoragePermissions(activity)) {
					ComponentUtils.pickFile(activity);
				}
			} else {
				StashLog.debug(LOG_TAG, "Some Permission is Denied");
			}
		}
	}
	
	/**
	 * Collects write and read storage into one list so the user sees a single system request for
	 * whatever is missing.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	static void requestStorageAccess(Activity activity, final int requestCode) {
		List<String> requests = new ArrayList<>();

		if (!addPermissionToRequest(activity, requests, WRITE_STORAGE_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting write Storage");
		}

		if (!addPermissionToRequest(activity, requests, READ_STORAGE_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting readStorage");
		}

		if (requests.size() > 0) {
			activity.requestPermissions(requests.toArray(new String[requests.size()]), requestCode);
		}

	}
    
    /**
     * Uses checkCallingOrSelfPermission, so it works on any API level, unlike the request methods.
     */
    public static boolean hasCameraPermission(Activity activity) {
        return activity.checkCallingOrSelfPermission(CAMERA_PERMISSION) ==
				PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * Camera and audio go out in one request; if only one is missing, only that one is asked for.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	static void requestCameraAndAudioPermissions(Activity activity, final int requestCode) {
		List<String> requests = new ArrayList<>();

		if (!addPermissionToRequest(activity, requests, CAMERA_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting Camera");
		}

		if (!addPermissionToRequest(activity, requests, AUDIO_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting Audio");
		}

		if (requests.size() > 0) {
			activity.requestPermissions(requests.toArray(new String[requests.size()]), requestCode);
		}

	}


	/**
	 * Both audio and camera must be granted for true.
	 */
	static boolean hasCameraAndAudioPermissions(Activity activity) {
		boolean hasAudioPermission = activity.checkCallingOrSelfPermission(AUDIO_PERMISSION) == PackageManager.PERMISSION_GRANTED;
		boolean hasCameraPermission = activity.checkCallingOrSelfPermission(CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED;
		return hasAudioPermission && hasCameraPermission;

	}

	/**
	 * Requests only audio recording, under the caller's code.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	static void requestAudioPermission(Activity activity, final int requestCode) {
		List<String> requests = new ArrayList<>();

		if (!addPermissionToRequest(activity, requests, AUDIO_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting record Audio");
		}

		if (requests.size() > 0) {
			activity.requestPermissions(requests.toArray(new String[requests.size()]), requestCode);
		}

	}

	/**
	 * Fine and coarse location are collected into one request; isLocationResultGranted later
	 * requires both.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestLocationPermissions(Activity activity, final int requestCode) {
		List<String> requests = new ArrayList<>();

		if (!addPermissionToRequest(activity, requests, FINE_LOCATION_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting location fine");
		}

		if (!addPermissionToRequest(activity, requests, COARSE_LOCATION_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting location coarse");
		}

		if (requests.size() > 0) {
			activity.requestPermissions(requests.toArray(new String[requests.size()]),
			                            requestCode);
		}
	}

	static boolean hasAudioPermission(Activity activity){
		return activity.checkCallingOrSelfPermission(AUDIO_PERMISSION) ==
				PackageManager.PERMISSION_GRANTED;
	}
	/**
	 * Code 248 pairs with the switch case that opens the camera.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void requestCamera(Activity activity) {
		requestCameraPermission(activity, 248);
	}

	/**
	 * Code 249 pairs with the case that opens the video recorder.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	static void requestVideoPermissions(Activity activity) {
		requestCameraAndAudioPermissions(activity, 249);
	}

	/**
	 * Code 496 pairs with the case that delegates to handleStoragePermissionResult and the file
	 * picker.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void requestStoragePermissions(Activity activity) {
		requestStorageAccess(activity, 496);
	}

	/**
	 * Code 1984 pairs with the case that calls ComponentUtils.openTargetFragment.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	static void requestAudioRecordingPermissions(Activity activity) {
		requestAudioPermission(activity, 1984);
	}

	/**
	 * Code 992 pairs with the case that opens the location picker.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestLocation(Activity activity) {
		requestLocationPermissions(activity, 992);
	}

	/**
	 * Same collection as requestLocationPermissions but with code 993 fixed inline, which routes
	 * the result to the switch case that only logs.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static void requestLocationForMap(Activity activity) {
		List<String> requests = new ArrayList<>();

		if (!addPermissionToRequest(activity, requests, FINE_LOCATION_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting location fine");
		}

		if (!addPermissionToRequest(activity, requests, COARSE_LOCATION_PERMISSION)) {
			StashLog.debug(LOG_TAG, "requesting location coarse");
		}

		if (requests.size() > 0) {
			activity.requestPermissions(requests.toArray(new String[requests.size()]),
			                            993);
		}
	}

	/**
	 * Returns true when the permission is already granted or when a rationale should be shown;
	 * returns false only when the permission was added to requests and no rationale is advised,
	 * the case that callers log.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private static boolean addPermissionToRequest(Activity activity,
	                                              List<String> requests, String permissionName) {
		// Uses checkSelfPermission, which checks only this app's own process, while the has*
		// methods use checkCallingOrSelfPermission.
		if (activity.checkSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
			requests.add(permissionName);
			// The permission stays in the list whichever way this branch goes; the rationale flag
			// only changes the return value.
			if (!activity.shouldShowRequestPermissionRationale(permissionName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Full access needs both fine and coarse location; if either is missing and requestIfDenied is
	 * true, a request with code 992 starts, but the method still returns false at once rather than
	 * waiting for the user.
	 */
	public static boolean checkLocationWithRequest(Activity activity, boolean requestIfDenied) {
		boolean fineLocation = activity.checkCallingOrSelfPermission(FINE_LOCATION_PERMISSION) ==
				PackageManager.PERMISSION_GRANTED;
		boolean coarseLocation = activity.checkCallingOrSelfPermission(COARSE_LOCATION_PERMISSION) ==
				PackageManager.PERMISSION_GRANTED;
		boolean isFullAccess = (fineLocation && coarseLocation);

		if (!isFullAccess && requestIfDenied) {
			requestLocation(activity);
		}
		return isFullAccess;
	}

	/**
	 * Same as checkLocationWithRequest, but a triggered request goes through requestLocationForMap
	 * with code 993.
	 */
	public static boolean checkLocationWithMapRequest(Activity activity, boolean requestIfDenied) {
		boolean fineLocation = activity.checkCallingOrSelfPermission(FINE_LOCATION_PERMISSION) ==
				PackageManager.PERMISSION_GRANTED;
		boolean coarseLocation = activity.checkCallingOrSelfPermission(COARSE_LOCATION_PERMISSION) ==
				PackageManager.PERMISSION_GRANTED;
		boolean isFullAccess = (fineLocation && coarseLocation);

		if (!isFullAccess && requestIfDenied) {
			requestLocationForMap(activity);
		}
		return isFullAccess;
	}

}
