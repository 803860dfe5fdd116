/*
 * Shows a list of cloud files as a full-screen dialog with one swipeable page per file and a
 * header giving the position, file name and owner. onCreateView reads the files and the start
 * index from the arguments and loads the two action icons. onViewCreated attaches the inner
 * adapter and jumps to the start page, and every later page selection refreshes the header. The
 * adapter shows images and GIFs straight away, either from the local cache or after fetching them
 * through FileCacheUtils. Audio, video, text and PDF pages get a play or download button, and
 * other types get a button that saves a copy to the public Downloads folder with a notification.
 * The static downloadCounter is shared by every instance in the process and supplies the
 * notification ids.
 */
package de.weldetia.stashcat.fileviewer;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.customs.ViewPagerFixed;
import de.weldetia.stashcat.globals.App;
import de.weldetia.stashcat.chat.UserManager;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.utils.ViewUtils;
import de.weldetia.stashcat.utils.MediaOpener;
import de.weldetia.stashcat.utils.PermissionUtils;
import de.weldetia.stashcat.utils.FileEncryption;
import de.weldetia.stashcat.utils.FileTypes;
import de.weldetia.stashcat.utils.FileTypes.FileType;
import de.weldetia.stashcat.utils.FileCacheUtils;
import de.weldetia.stashcat.interfaces.AppLockWatcher;
import de.weldetia.stashcat.interfaces.FileCallback;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.cloud.File;
import de.weldetia.stashcat_api.model.user.User;

import java.util.ArrayList;

/**
 * Fragment, das die Gallery darstellt, welche sich per ViewPager durch die Bilder blättert lässt
 */
public class GalleryFragment2 extends DialogFragment {
    /**
     * instantiateItem overwrites this with the file id plus the name of the page it built most
     * recently, so later log lines carry that page's tag.
     */
    private String logTag = this.getClass().getSimpleName();

    private ViewPagerFixed pager;
    private GalleryPagerAdapter adapter;
    private TextView ownerText;
    private TextView titleText;
    private TextView countText;

    private Drawable downloadIcon;
    private Drawable playIcon;
    /**
     * Static, so the count carries over between gallery instances. downloadFile uses the value
     * before its increment as the notification id. loadOrDownload also advances the counter, which
     * shifts later ids.
     */
    private static int downloadCounter = 0;

    /**
     * onCreateView replaces this list with the one from the arguments. The adapter and updateInfo
     * both index into it by page position.
     */
    private ArrayList<File> files = new ArrayList<>();
    private int startPosition = 0;

    /**
     * Returns an instance without arguments. Callers must set the "files" and "position" arguments
     * before the fragment is shown, because onCreateView reads the position from getArguments()
     * directly.
     */
    static GalleryFragment2 newInstance() {
        return new GalleryFragment2();
    }

    /**
     * Keeps the header in step with the visible page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        int lastPosition = -1;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            lastPosition = position;
        }

        @Override
        public void onPageSelected(int position) {
            // position is the zero-based index of the newly selected page, so selecting the third
            // page shows 3 of n in the header.
            updateInfo(position);
        }
    };

    private void showPage(int position) {
        // Passing false jumps without animation, so opening at index 4 does not scroll visibly
        // through pages 0 to 3.
        pager.setCurrentItem(position, false);
        // Fills the header right away rather than waiting for a page-selected callback.
        updateInfo(startPosition);
    }

    /**
     * Fills the header for the file at position. The index must lie inside files or get throws, so
     * an empty list cannot be shown. The counter is 1-based: index 2 of 5 files is passed as 3 and
     * 5. The owner stays blank when UserManager has no user for the owner id.
     */
    private void updateInfo(int position) {
        if (files != null) {
            File fileToShow = files.get(position);
            String current = getString(R.string.tv_gallery_current_file, position + 1, files.size());
            String owner;
            long userId = fileToShow.getOwnerId();
            User user = UserManager.INSTANCE.getUser(userId);
            if (user != null) {
                owner = getString(R.string.tv_gallery_owner, user.getFirstName(), user.getLastName());
            } else {
                owner = "";
            }

            countText.setText(current);
            titleText.setText(fileToShow.getName());
            ownerText.setText(owner);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Style 0 is DialogFragment.STYLE_NORMAL. Together with the black fullscreen theme without
        // a title bar, the dialog covers the whole screen. The style must be set in onCreate,
        // before the dialog is created.
        int style = 0;
        int theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_gallery_view, container, false);

        pager = v.findViewById(R.id.viewpager);
        countText = v.findViewById(R.id.count);
        titleText = v.findViewById(R.id.title);
        // The owner line is bound to the view with id date.
        ownerText = v.findViewById(R.id.date);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments the gallery falls back to an empty list, and the adapter then
            // reports zero pages.
            files = (ArrayList<File>) getArguments().getSerializable("files");
        } else {
            files = new ArrayList<>();
        }
        // getInt returns 0 when the key is absent, so the gallery opens at the first file by
        // default.
        startPosition = getArguments().getInt("position");

        // Both icons are created once here and shared by every page the adapter builds.
        downloadIcon = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_gallery_download, null);

        playIcon = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_gallery_play, null);


        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must be set before showPage, because setCurrentItem needs to know the page
        // count. The listener is added before the jump so that later swipes update the header.
        adapter = new GalleryPagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageChangeListener);
        showPage(startPosition);

        // Returning false leaves the event to the ViewPager, so swiping still works. Every touch
        // calls AppLockWatcher.scheduleLock.
        pager.setOnTouchListener((view1, motionEvent) -> {
            AppLockWatcher.scheduleLock();
            return false;
        });
    }

    /**
     * Builds one page view per file and uses that view itself as the page key (see
     * isViewFromObject). It decides per file type whether to show the content directly or to offer
     * an action button.
     */
    private class GalleryPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private boolean inlinePreviews = false;

        GalleryPagerAdapter() {
            // Read once when the adapter is built. It decides whether files without a built-in
            // viewer get a download button.
            inlinePreviews = App.getFileCache().isFileSendingAllowed();
            if (getActivity() != null) {
                // The inflater is only set when the fragment is attached. instantiateItem relies
                // on it.
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        /**
         * Shows the cached copy when it exists. Otherwise it shows the progress bar and asks
         * FileCacheUtils to fetch the file, then displays it through showPlayer when the callback
         * delivers a file. A null file or a cancellation only hides the progress bar. All callback
         * work goes through ViewUtils.runSafely with the activity.
         */
        private void loadOrDownload(View view, File file, FileType type) {
            ++downloadCounter;
            ProgressBar progressBar = view.findViewById(R.id.progressBar);
            StashLog.d(logTag, "Downloading supported - file: %s", file.getName());
            java.io.File local = FileCacheUtils.getLocalFile(file);
            boolean exists = local.exists();
            boolean preImageLoading = true;
            // Only IMAGE and GIF pass false as the last argument of openFileWithCallback. Every
            // other type keeps true.
            switch (type) {
                case IMAGE:
                case GIF:
                    preImageLoading = false;
                    break;
            }

            if (exists) {
                StashLog.d(logTag, "file exists, showing media player..");
                showMedia(view, local, file, progressBar, type);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                FileCacheUtils.openFileWithCallback(getActivity(), file, new FileCacheUtils.OpenCallback() {
                    @Override
                    public void onReady(java.io.File local) {
                        ViewUtils.runSafely(getActivity(), () -> {
                            if (local != null) {
                                // showPlayer also swaps the action button to the play icon, so the
                                // next tap finds the file in the cache and opens it directly.
                                showPlayer(local, file, progressBar, view, type);
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onCancelled() {
                        ViewUtils.runSafely(getActivity(), () -> progressBar.setVisibility(View.GONE));
                    }
                }, preImageLoading);
            }
        }

        private void showPlayer(java.io.File local, File file, ProgressBar progressBar, View view, FileType type) {
            progressBar.setVisibility(View.GONE);
            // This local variable shadows nothing in the adapter. It reads the fragment's shared
            // play icon.
            Drawable playIcon = GalleryFragment2.this.playIcon;
            ImageView actionButton = view.findViewById(R.id.image_action);
            actionButton.setImageDrawable(playIcon);
            StashLog.d(logTag, "Showing media player for file: %s with type: %s", local.getAbsolutePath(), type.toString());
            showMedia(view, local, file, progressBar, type);
        }

        /**
         * Does nothing while the fragment is detached. IMAGE and GIF are drawn into the page
         * itself. AUDIO, VIDEO, TEXT and PDF are handed to MediaOpener with the activity. Any
         * other type is ignored.
         */
        private void showMedia(View view, java.io.File localFile, File file, ProgressBar progressBar, FileType type) {
            if (getActivity() != null) {
                ImageView imgView = view.findViewById(R.id.image_preview);
                ImageView gifView = view.findViewById(R.id.image_glide);
                switch (type) {
                    case IMAGE:
                        String extension = FileTypes.getFileExtension(localFile.getName());
                        // Only an extension exactly equal to "BMP" goes through Glide into
                        // gifView. Every other image goes to the subsampling view.
                        if (extension.equals("BMP")) {
                            // Cancels any Glide request still bound to the preview view before
                            // hiding it, so a late result cannot reappear there.
                            GlideHelper.with(getContext()).clear(imgView);
                            imgView.setVisibility(View.GONE);
                            gifView.setVisibility(View.VISIBLE);
                            GlideHelper.with(getActivity())
                                    .load(localFile)
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .placeholder(AppCompatResources.getDrawable(getActivity(), FileTypes.getFileIcon(FileType.IMAGE)))
                                    .into(gifView);
                        } else {
                            SubsamplingScaleImageView image = view.findViewById(R.id.image_main);
                            imgView.setVisibility(View.GONE);
                            image.setVisibility(View.VISIBLE);
                            // The subsampling view loads from the absolute path, so the file must
                            // already exist locally at this point.
                            image.setImage(ImageSource.uri(localFile.getAbsolutePath()));
                        }
                        break;
                    case GIF:
                        imgView.setVisibility(View.GONE);
                        gifView.setVisibility(View.VISIBLE);
                        GlideHelper.with(getActivity())
                                .load(localFile)
                                .thumbnail(0.5f)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(AppCompatResources.getDrawable(getActivity(), FileTypes.getFileIcon(type)))
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        progressBar.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        progressBar.setVisibility(View.GONE);
                                        // Clears the drawable shown so far. Because the listener
                                        // returns false, Glide then sets the loaded GIF into the
                                        // view itself.
                                        gifView.setImageResource(0);
                                        return false;
                                    }

                                })
                                .into(gifView);
                        break;
                    case AUDIO:
                        MediaOpener.openAudio(localFile, file, getActivity());
                        break;
                    case VIDEO:
                        MediaOpener.openVideo(localFile, file, getActivity());
                        break;
                    case TEXT:
                        MediaOpener.openText(localFile, getActivity());
                        break;
                    case PDF:
                        MediaOpener.openPdf(localFile, file, getActivity());
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Saves a copy of the file to the public Downloads folder. Without storage permission it
         * only requests it and returns, so the user must tap again after granting. The id is still
         * consumed in that case. For example, a counter at 2 yields id 2 and leaves 3.
         */
        private void downloadFile(File file) {
            final Context context = getContext();

            if (context != null) {
                final int id = downloadCounter++;
                if (!PermissionUtils.hasStoragePermissions(getActivity())) {
                    PermissionUtils.requestStoragePermissions(getActivity());
                } else {
                    // For "a/b.pdf" with extension "pdf", this gives ".pdf" and "a_b". The replace
                    // call drops every occurrence of ".pdf" in the name, not only the trailing
                    // one.
                    String extension = toFileNameComponent("." + file.getExtension());
                    String newfilename = toFileNameComponent(file.getName().replace("." + file.getExtension(), ""));
                    String filename = newfilename + extension;
                    String path = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).toString();
                    java.io.File localfile = new java.io.File(path + "/" + filename);

                    int i = 0;
                    // Probes for a free name by appending -1, -2 and so on. If report.pdf and
                    // report-1.pdf exist, the file is saved as report-2.pdf.
                    while (localfile.exists()) {
                        ++i;
                        filename = newfilename + "-" + i + extension;
                        localfile = new java.io.File(path + "/" + filename);
                    }

                    String download_url = file.getDownloadUrl();
                    FileCallback callback;
                    NotificationManager notificationManager;

                    // The notification uses channel id "Download" and is first posted when the
                    // download ends. Success and failure post under the same id, and
                    // setProgress(0, 0, false) removes any progress bar.
                    if ((notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)) != null) {

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Download");

                        builder.setContentTitle(filename).setContentText("Download in progress")
                                .setSmallIcon(R.mipmap.ic_cloud_download_white_48dp);

                        callback = new FileCallback() {
                            @Override
                            public void handleFile(java.io.File file) {
                                builder.setContentText("Download complete").setProgress(0, 0, false);
                                notificationManager.notify(id, builder.build());
                            }

                            @Override
                            public void handlePath(String path) {
                                builder.setContentText("Download failed").setProgress(0, 0, false);
                                notificationManager.notify(id, builder.build());
                            }
                        };
                    } else {
                        // Empty callbacks keep the callback non-null for startDownload when no
                        // NotificationManager is available.
                        callback = new FileCallback() {
                            @Override
                            public void handleFile(java.io.File file) {

                            }

                            @Override
                            public void handlePath(String path) {

                            }
                        };
                    }

                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.toast_download_started),
                            Toast.LENGTH_LONG)
                            .show();
                    App.getDownloadManager().startDownload(download_url, localfile, file, callback, false);
                }
            }
        }

        private String toFileNameComponent(String name) {
            // Replaces both path separators with underscores, so "x\y" becomes "x_y" and the name
            // cannot name a subfolder of Downloads.
            return name.replace('/', '_').replace('\\', '_');
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The key object is the page view returned by instantiateItem, so it can be removed
            // from the container directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Zero pages when the list is null.
            return files == null ? 0 : files.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = inflater.inflate(R.layout.gallery_fullscreen_image, container, false);

            ImageView imageView = (ImageView) view.findViewById(R.id.image_preview);
            ImageView actionButton = (ImageView) view.findViewById(R.id.image_action);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            // Each page is built from scratch from the file at this position. No view is reused
            // between pages.
            File file = files.get(position);
            FileType fileType = FileTypes.getFileTypeByExtension(file.getExtension());
            logTag = file.getId() + file.getName();

            // The type's icon serves as the preview placeholder. IMAGE resets it to 0 below, so
            // image pages get no placeholder.
            int defaultPreview = FileTypes.getFileIcon(fileType);

            java.io.File local = FileCacheUtils.getLocalFile(file);
            boolean exists = local.exists();
            // An encrypted copy of the cached file also counts as available, but only for choosing
            // the play icon.
            boolean cryptFileExists = FileEncryption.getEncryptedFile(local).exists();
            boolean showAction;
            DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.ALL;

            final View finalView = view;
            switch (fileType) {
                case IMAGE:
                    // Images and GIFs are shown at once, or fetched first. They never get an
                    // action button.
                    if (exists) {
                        showMedia(view, local, file, progressBar, fileType);
                    } else {
                        loadOrDownload(view, file, fileType);
                    }
                    defaultPreview = 0;
                    showAction = false;
                    break;
                case GIF:
                    if (exists) {
                        showMedia(view, local, file, progressBar, fileType);
                    } else {
                        loadOrDownload(view, file, fileType);
                    }
                    showAction = false;
                    break;
                case AUDIO:
                case VIDEO:
                case TEXT:
                    showAction = true;
                    actionButton.setHasTransientState(true);
                    // Shows the play icon when a plain or encrypted local copy exists, and the
                    // download icon otherwise.
                    actionButton.setImageDrawable((exists || cryptFileExists) ? playIcon : downloadIcon);
                    break;
                case PDF:
                    showAction = true;
                    actionButton.setHasTransientState(true);
                    actionButton.setImageDrawable((exists || cryptFileExists) ? playIcon : downloadIcon);
                    break;
                default:
                    // Types without a viewer get a download button only when file sending is
                    // allowed. Otherwise showAction is false and the button keeps its layout
                    // visibility.
                    showAction = inlinePreviews;
                    if (inlinePreviews) {
                        actionButton.setImageDrawable(downloadIcon);
                    }

                    break;
            }

            if (showAction) {
                actionButton.setVisibility(View.VISIBLE);
                // exists is captured when the page is built. If the file was cached later, the tap
                // still goes through loadOrDownload, which checks the cache again and shows the
                // file directly.
                actionButton.setOnClickListener(v -> {
                    switch (fileType) {
                        case AUDIO:
                        case VIDEO:
                        case TEXT:
                            if (exists) {
                                showMedia(finalView, local, file, progressBar, fileType);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                loadOrDownload(finalView, file, fileType);
                            }
                            break;
                        case PDF:
                            if (exists) {
                                showMedia(finalView, local, file, progressBar, fileType);
                            } else {
                                progressBar.setVisibility(View.VISIBLE);
                                loadOrDownload(finalView, file, fileType);
                            }
                            break;
                        default:
                            // Any other type saves a copy to the Downloads folder rather than
                            // opening it.
                            downloadFile(file);
                            break;
                    }
                });
            }

            RequestOptions glideRequestOptions = new RequestOptions().diskCacheStrategy(diskCacheStrategy);
            String url = "";

            // A placeholder is only added when there is an icon id and the fragment is attached.
            if (defaultPreview != 0 && getActivity() != null) {
                glideRequestOptions = glideRequestOptions.placeholder(AppCompatResources.getDrawable(getActivity(),
                        defaultPreview));
            }

            GlideHelper.with(getActivity())
                    .load(url)
                    .thumbnail(0.5f)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);

                            return false;
                        }

                    })
                    .apply(glideRequestOptions)
                    .into(imageView);

            // The PagerAdapter contract requires the page to be in the container before it is
            // returned as the key.
            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity comparison works because the key returned by instantiateItem is the view
            // itself.
            return view == object;
        }
    }
}
