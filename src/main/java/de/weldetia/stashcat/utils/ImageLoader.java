/*
 * Loads images into an ImageRequest's view with Glide, sending company logos, profile images,
 * cloud files and videos through one pipeline. For a cloud file, loadFile first shows its preview
 * URL as a placeholder. It then asks FileCacheUtils to open the local copy and, when that arrives,
 * reloads the view from the local file or falls back to the preview URL. Each load goes through
 * loadImage on the main thread, and success or failure reaches the request's ResultCallback
 * through notifyResult. canLoadImage consults the request's CancelCheck before a load starts and
 * again in the Glide listener.
 */
package de.weldetia.stashcat.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.other.GlideRequestBuilder;
import de.weldetia.stashcat.other.GlideRequestManager;
import de.weldetia.stashcat.utils.image.ImageOptions.ImageOptionsBuilder;
import de.weldetia.stashcat.utils.image.ImageRequest;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.company.Company;
import de.weldetia.stashcat_api.model.user.User;

public class ImageLoader
{
    private static final String TAG = ImageLoader.class.getName();

    /**
     * Base options shared by the public loaders: never opened for the user, no center crop, and
     * disk caching set by the flag.
     */
    private static ImageOptionsBuilder buildImageOptions(boolean useDiskCache)
    {
        return new ImageOptionsBuilder().setOpenForUser(false).setCenterCrop(false).setUseCache(useDiskCache);
    }

    public static void loadAttachment(ImageRequest request,
                                      @Nullable Company companie,
                                      boolean isCache)
    {
        // A null company becomes a null file, which loads a null model and reports failure through
        // the Glide listener.
        loadFile(request, companie != null ? FileFactory.toCloudFile(companie) : null, buildImageOptions(isCache));
    }

    public static void loadFile(final ImageRequest request,
                                @Nullable de.weldetia.stashcat_api.model.cloud.File cloudFile,
                                final ImageOptionsBuilder imageOptions)
    {
        // Without a file, a null model is loaded as a final image, so Glide's failure callback
        // reports false to the result callback.
        if (cloudFile == null)
        {
            loadImage(request, (String) null, false);
        } else
        {
            String key = cloudFile.getKey();
            final String previewUrl = cloudFile.getPreviewUrl();
            // The preview URL, or a null model when there is none, is loaded first as a preview
            // load; if it fails, no result is reported.
            if (previewUrl != null && !previewUrl.isEmpty())
            {
                loadImage(request, previewUrl, true);
            } else
            {
                loadImage(request, (String) null, true);
            }

            // A missing key, the DUMMY key or a deleted file ends here with a failed result,
            // leaving only the preview in the view.
            if(key == null || key.equals("DUMMY") || cloudFile.isDeleted())
            {
                notifyResult(request, false);
            } else
            {
                // Forces openForUser off and attaches the callback before the options are built
                // and passed to FileCacheUtils.openFile.
                ImageOptionsBuilder options = imageOptions.setOpenForUser(false)
                    .setCallback(new FileCacheUtils.OpenCallback()
                    {
                        @Override
                        public void onReady(java.io.File localFile)
                        {
                            // A local file replaces the preview. With no local file, the preview
                            // URL is loaded again as a final image, and with no preview either, no
                            // result is reported.
                            if(localFile != null)
                            {
                                showLocalFile(request, localFile);
                            } else
                            {
                                if (previewUrl != null && !previewUrl.isEmpty())
                                {
                                    showUrl(request, previewUrl);
                                }
                            }
                        }

                        @Override
                        public void onCancelled()
                        {
                            notifyResult(request, false);
                        }
                    });
                FileCacheUtils.openFile(App.getAppContext(), cloudFile, options.build());
            }
        }
    }

    /**
     * Same as loadFile, with fresh base options plus the center crop flag.
     */
    public static void loadFileWithOptions(ImageRequest request,
                                           de.weldetia.stashcat_api.model.cloud.File cloudFile,
                                           boolean isCache, boolean centerCrop)
    {
        ImageOptionsBuilder imageOptions = buildImageOptions(isCache).setCenterCrop(centerCrop);
        loadFile(request, cloudFile, imageOptions);
    }

    public static void loadUserImage(ImageRequest request,
                                     @Nullable User user,
                                     boolean isCache)
    {
        // A null user becomes a null file and reports failure, as in loadAttachment.
        loadFile(request, user != null ? FileFactory.profileToFile(user) : null, buildImageOptions(isCache));
    }

    /**
     * Shows a video's preview, then finds its local copy in this order: an existing plain file, an
     * encrypted copy decrypted through the app's decryption manager, or a download when the file
     * type allows auto-download. Otherwise it reports failure without downloading.
     */
    public static void loadVideo(final ImageRequest request,
                                 final java.io.File localFile,
                                 final de.weldetia.stashcat_api.model.cloud.File cloudFile,
                                 boolean isOpenForUser)
    {
        // The context comes from the request's view and is used for decryption, the download
        // policy check and the download itself.
        final Context context = request.getImageView().getContext();

        // Creates the parent directory first so that decryption or download can write the target
        // file.
        if (!localFile.getParentFile().exists())
        {
            localFile.getParentFile().mkdirs();
        }

        final String previewUrl = cloudFile.getPreviewUrl();
        if (previewUrl != null && !previewUrl.isEmpty())
        {
            loadImage(request, previewUrl, true);
        } else
        {
            loadImage(request, (String) null, true);
        }

        // An existing plain file is used before decryption or download are tried.
        if (localFile.exists())
        {
            StashLog.info(TAG, "Video target file is exists");
            showLocalFile(request, localFile);
        }
        else if (FileEncryption.hasEncryptedFile(localFile))
        {
            StashLog.info(TAG, "Decrypting video file... %s", localFile.getAbsolutePath());
            App.getDecryptionManager().decryptFile(
                context, localFile, cloudFile,
                false, false,
                null,
                new FileEncryption.DecryptionListener()
                {
                    @Override
                    public void onFinished(java.io.File decryptedFile)
                    {
                        showLocalFile(request, decryptedFile);
                    }

                    // This callback deletes both the plain and the encrypted copy and reports a
                    // failed result.
                    @Override
                    public void onStart()
                    {
                        StashLog.info(TAG, "Fail decrypt video");
                        localFile.delete();
                        FileEncryption.getEncryptedFile(localFile).delete();
                        notifyResult(request, false);
                    }
                });
        }
        else if(FileTypes.isAutoDownloadAllowed(
                    FileTypes.getFileTypeByExtension(cloudFile.getExtension()),
                    context))
        {
            // Downloads only when the file type derived from the extension allows auto-download in
            // this context.
            StashLog.info(TAG, "Let download video");
            FileCacheUtils.openFileWithCallback(context, cloudFile, new FileCacheUtils.OpenCallback()
                    {
                        @Override
                        public void onReady(java.io.File localFile)
                        {
                            // A null local file leaves the preview in place and reports no result.
                            if (localFile != null)
                            {
                                showLocalFile(request, localFile);
                            }
                        }

                        @Override
                        public void onCancelled()
                        {
                            // A cancelled download removes partial plain and encrypted files, so a
                            // later call does not find and show them through the exists check.
                            localFile.delete();
                            FileEncryption.getEncryptedFile(localFile).delete();
                            notifyResult(request, false);
                        }
                    }, isOpenForUser);
        }
        else
        {
            StashLog.debug(TAG, "DO NOT AUTO-DOWNLOAD VIDEO FILE! ");
            notifyResult(request, false);
        }
    }

    /**
     * Every Glide load goes through here on the main thread, using runSafely with no activity.
     * isPreview marks placeholder loads: their failures report nothing, while any load that
     * becomes ready reports true if canLoadImage allows it.
     */
    private static void loadImage(final ImageRequest request, @Nullable final String url, final boolean isPreview)
    {
        ViewUtils.runSafely(
            null, () -> {
                try
                {
                    if (canLoadImage(request))
                    {
                        // Sets a listener
                        RequestListener<Drawable> listener = new RequestListener<Drawable>()
                        {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                            {
                                if (!isPreview)
                                {
                                    if(canLoadImage(request))
                                    {
                                        notifyResult(request, false);
                                    }
                                }

                                if (url != null && url.isEmpty())
                                {
                                    if (e != null && !e.getMessage().equals("Received null model"))
                                    {
                                        StashLog.warn(TAG, "onLoadFailed on Uri: " + url);
                                        StashLog.warn(TAG, Log.getStackTraceString(e));
                                    }
                                }
                                // Returning false lets Glide go on with its own failure handling,
                                // such as an error placeholder set in the request options.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                             DataSource dataSource, boolean isFirstResource)
                            {
                                // Returning true tells Glide the listener has handled the
                                // resource, so the target does not set it on the view; that
                                // happens when canLoadImage is false.
                                boolean result;
                                if(canLoadImage(request))
                                {
                                    notifyResult(request, true);
                                    result = false;
                                } else
                                {
                                    result = true;
                                }
                                return result;
                            }
                        };
                        GlideRequestManager requestManager = request.getRequestManager();
                        // Clearing the view first cancels any earlier Glide request on it, so a
                        // slower earlier load cannot overwrite this one.
                        requestManager.clear(request.getImageView());
                        GlideRequestBuilder<Drawable> builder;
                        // A non-null empty URL is loaded as a null Drawable model; a null URL goes
                        // to load(String) and fails as a null model.
                        if(url != null && url.isEmpty())
                        {
                            builder = requestManager.load((Drawable) null);
                        } else
                        {
                            builder = requestManager.load(url);
                        }
                        // A positive factor such as 0.25 first loads a quarter-size version while
                        // the full image decodes.
                        float thumbnail = request.getThumbnail();
                        if (thumbnail > 0.0f)
                        {
                            builder = builder.thumbnail(thumbnail);
                        }

                        // The listener, then the request's options and its optional transition,
                        // are applied before the load targets the request's view.
                        builder = builder.listener(listener);
                        builder = builder.apply(request.getRequestOptions());
                        if (request.getTransitionOptions() != null)
                        {
                            builder = builder.transition(request.getTransitionOptions());
                        }
                        builder.into(new DrawableImageViewTarget(request.getImageView()));
                    }
                } catch (Exception ex)
                {
                    // Any exception during setup is logged and swallowed, so no result is reported
                    // for it.
                    StashLog.error(TAG, Log.getStackTraceString(ex));
                }
            });
    }


    public static void loadUrl(String url, ImageRequest request)
    {
        // A null URL reports failure; otherwise the URL loads as a final, non-preview image.
        showUrl(request, url);
    }

    private static void showLocalFile(ImageRequest request, java.io.File file)
    {
        // Turns the file into a file URI string, so Glide loads it through the same String path as
        // remote URLs.
        final android.net.Uri uri = Uri.fromFile(file);
        ImageLoader.loadImage(request, uri.toString(), false);
    }

    private static void showUrl(ImageRequest request, String url)
    {
        // The URL is parsed into a Uri and turned back into a string before loading; a null URL
        // reports failure directly.
        if (url != null)
        {
            Uri uri = Uri.parse(url);
            ImageLoader.loadImage(request, uri.toString(), false);
        } else
        {
            notifyResult(request, false);
        }
    }
    
    private static boolean canLoadImage(ImageRequest request)
    {
        // Returns true when the request has no CancelCheck or its isCancelled() returns true; both
        // the start of a load and each Glide callback depend on this value.
        CancelCheck cancelCheck = request.getCancelCheck();
        return cancelCheck == null || cancelCheck.isCancelled();
    }
    
    private static void notifyResult(final ImageRequest request, final boolean result)
    {
        // Posts through runSafely, so results from Glide and cache callbacks on any thread reach
        // the callback on the main thread; a null callback drops the result.
        ViewUtils.runSafely(
            null, () -> {
                final ResultCallback resultCallback = request.getResultCallback();
                if (resultCallback != null)
                {
                    resultCallback.onResult(result);
                }
            });
    }

    /**
     * Consulted by canLoadImage before each load and again in each Glide callback.
     */
    public interface CancelCheck
    {
        boolean isCancelled();
    }

    /**
     * Receives true when Glide delivers an image that may go onto the view, and false for a failed
     * load, a skipped or deleted file, a cancelled open or a video that cannot be shown.
     */
    public interface ResultCallback
    {
        void onResult(boolean loaded);
    }
}
