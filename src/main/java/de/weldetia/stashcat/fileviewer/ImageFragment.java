/*
 * Shows one local image file full screen, as a content fragment built on BaseContentFragment.
 * createArguments wraps the file in the bundle layout that the hosting screen reads, and
 * initArguments takes the file back out. initArguments must run before setupToolbar and
 * setupViews, because both read the file. setupViews picks the view by file extension: a zoomable
 * subsampling view for still images, or Glide into a plain ImageView for GIFs.
 */
package de.weldetia.stashcat.fileviewer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.weldetia.stashcat.other.GlideHelper;
import de.weldetia.stashcat.utils.FileTypes;
import de.weldetia.stashcat.utils.FileTypes.FileType;

import java.io.File;

public class ImageFragment extends BaseContentFragment {
    private String logTag = ImageFragment.class.getSimpleName();

    private File file;
    private SubsamplingScaleImageView imageView;
    private ImageView gifView;
    private TextView titleText;
    private TextView dateText;

    ////////////////////////// Factory Methods //////////////////////////

    public static Bundle createArguments(File aFile) {
        // The file sits in an inner bundle under "file", and that bundle sits under "params" next
        // to the target fragment class in "targetFragment".
        Bundle args = new Bundle();
        args.putSerializable("file", aFile);

        Bundle finalBundle = new Bundle();

        finalBundle.putSerializable("targetFragment", ImageFragment.class);
        finalBundle.putBundle("params", args);

        return finalBundle;
    }

    ////////////////////////// Lifecycle Methods //////////////////////////


    @Override
    protected void initArguments(@NonNull Bundle arguments) {
        // Expects a java.io.File stored under "file", as createArguments puts it.
        file = (File) arguments.getSerializable("file");
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity aActivity) {
        setHasOptionsMenu(true);

        ActionBar bar = aActivity.getSupportActionBar();
        if (bar != null) {
            bar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowCustomEnabled(false);
            // The toolbar title carries the file name, because the header views are hidden in
            // setupViews.
            bar.setTitle(file.getName());
        }
    }

    @Override
    protected void setupViews(@NonNull View aRootView, @NonNull Context aAppContext) {
        titleText = aRootView.findViewById(R.id.title);
        dateText = aRootView.findViewById(R.id.date);
        imageView = aRootView.findViewById(R.id.iv_mainImage);
        gifView = aRootView.findViewById(R.id.iv_gifImage);

        // Takes the text after the last dot: "photo.jpg" gives "jpg" and "a.tar.gz" gives "gz". A
        // name without a dot is used whole as the extension.
        String[] split = file.getName().split("\\.");
        String extension = split[split.length - 1];
        FileType fileType = FileTypes.getFileTypeByExtension(extension);
        // Types other than IMAGE and GIF leave both views as the layout defines them.
        switch (fileType) {
            case IMAGE:
                imageView.setImage(ImageSource.uri(file.getAbsolutePath()));
                break;
            case GIF:
                imageView.setVisibility(View.GONE);
                gifView.setVisibility(View.VISIBLE);
                GlideHelper.with(getActivity())
                        .load(file)
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(AppCompatResources.getDrawable(aAppContext, FileTypes.getFileIcon(FileType.IMAGE)))
                        .into(gifView);
                break;
        }

        titleText.setText(file.getName());

        // The title is filled but then hidden together with the date, so only the toolbar shows
        // the name.
        titleText.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu before super runs, so this screen adds none of its
        // own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image, container, false);
    }
}
