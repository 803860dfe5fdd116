/*
 * Lets the user crop a picked image to a square with an oval guide and uploads it as the new
 * profile image. newInstance stores the file path in the arguments, and onViewCreated loads it
 * into the CropImageView and registers the crop-complete listener. The apply menu item starts an
 * asynchronous 480 by 480 crop and disables itself. The listener shows the result, scales it and
 * calls uploadImage, which navigates back on success or re-enables apply on failure. Rotate items
 * turn the image in 90 degree steps.
 */
package de.weldetia.stashcat.profile;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.theartofdev.edmodo.cropper.CropImageView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.activities.TopBarActivity;
import de.weldetia.stashcat.base.BaseFragment;
import de.weldetia.stashcat.utils.ApiProvider;
import de.weldetia.stashcat.utils.ComponentUtils;
import de.weldetia.stashcat.utils.ImageUtils;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat_api.endpoints.ApiClient;
import de.weldetia.stashcat_api.request.user.ProfileImageRequest;

import java.io.File;

public class ProfileImageEditorFragment extends BaseFragment {

    private CropImageView cropView;
    private MenuItem       applyMenuItem;

    public static ProfileImageEditorFragment newInstance(String profileImagePath) {
        ProfileImageEditorFragment fragment = new ProfileImageEditorFragment();
        Bundle args = new Bundle();
        // The key "profilePath" must match the one read in onViewCreated.
        args.putString("profilePath", profileImagePath);
        fragment.setArguments(args);
        return fragment;
    }

    private void uploadImage(Bitmap bitmap) {
        // The progress bar stays on for the request and is hidden in both the success and the
        // failure callback.
        setProgressVisible(true);
        ApiClient apiClient = ApiProvider.getApiClient();
        ProfileImageRequest request = new ProfileImageRequest(bitmap);
        apiClient.getAccountApi().storeProfileImage(
                request,
                response -> {
                    setProgressVisible(false);
                    ViewUtils.runSafely(getActivity(), this::navigateBack);
                },
                throwable -> {
                    ComponentUtils.handleApiError(throwable);
                    setProgressVisible(false);
                    // The error is reported first, then apply is re-enabled so the user can retry
                    // the upload.
                    ViewUtils.runSafely(getActivity(), () -> setApplyEnabled(true));
                },
                null);
    }

    private void setApplyEnabled(boolean isVisible) {
        applyMenuItem.setEnabled(isVisible);
        // Alpha 76 of 255 leaves the icon about 30% opaque, so a disabled apply item looks dimmed
        // rather than hidden.
        applyMenuItem.getIcon().setAlpha(isVisible ? 255 : 76);
    }

    private void rotateLeft() {
        if (cropView != null) {
            // Negative degrees turn the image the opposite way to rotateRight. The null check
            // covers calls made before the crop view is set up.
            cropView.rotateImage(-90);
        }
    }

    private void rotateRight() {
        if (cropView != null) {
            cropView.rotateImage(90);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by other contributors, so this screen shows only its
        // own menu.
        menu.clear();
        inflater.inflate(R.menu.menu_edit_profilimage, menu);

        applyMenuItem = menu.findItem(R.id.action_apply);
        // Returning true consumes the click, so the apply item never reaches
        // onOptionsItemSelected. Disabling it right after the crop starts blocks a second crop and
        // upload while one is in progress.
        applyMenuItem.setOnMenuItemClickListener(item -> {
                                                // the cropped result is delivered to the crop-complete listener
                                                cropView.getCroppedImageAsync(480, 480);
                                                setApplyEnabled(false);
                                                return true;
                                            }
        );
        // A rebuilt menu starts with apply enabled.
        setApplyEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profil_image_editor, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_rotate_left:
                rotateLeft();
                break;
            case R.id.action_rotate_right:
                rotateRight();
                break;
            default:
                break;
        }
        // Rotate items are still passed on to super after being handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Menu callbacks are enabled here after the view exists, unlike ProfileFragment, which
        // does it in onCreateView.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((TopBarActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24px);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getText(R.string.title_new_profileimage));
            actionBar.setDisplayShowCustomEnabled(false);

            // The crop view, its listener and the progress bar are set up only inside the action
            // bar check, so without an action bar none of them are assigned.
            cropView = (CropImageView) findView(R.id.cropImageView);
            // A fixed 1:1 ratio keeps the crop area square, matching the 480 by 480 size requested
            // on apply.
            cropView.setAspectRatio(1, 1);
            cropView.setFixedAspectRatio(true);
            cropView.setAutoZoomEnabled(true);
            cropView.setShowProgressBar(true);
            cropView.setCropShape(CropImageView.CropShape.OVAL);
            cropView.setOnCropImageCompleteListener((cropImageView, result) -> {
                // On success the view switches to the cropped bitmap, with the crop rectangle
                // spanning all of it. The bitmap then goes to ViewUtils.scaleBitmapAsync at 480 by
                // 480, and the scaled result is uploaded.
                if (result.isSuccessful()) {
                    Bitmap bitmap = result.getBitmap();
                    cropImageView.setImageBitmap(bitmap);
                    cropImageView.setCropRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                    ViewUtils.scaleBitmapAsync(bitmap, 480, 480, (scaledBitmap -> {
                        uploadImage(scaledBitmap);
                    }));
                }
            });

            // Without a path the crop view stays empty.
            String profilePath = getArguments().getString("profilePath");
            if (profilePath != null) {
                Bitmap bitmap = ImageUtils.loadRotatedBitmap(new File(profilePath));
                cropView.setImageBitmap(bitmap);
            }

            // progressBar is assigned here and kept hidden until uploadImage turns it on.
            progressBar = (ProgressBar) findView(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        }
    }

}
