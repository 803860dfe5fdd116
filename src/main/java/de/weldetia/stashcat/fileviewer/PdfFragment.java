/*
 * Displays a local PDF with PDFView and keeps a page-number label in step with scrolling.
 * createArguments packs the local file and its cloud metadata into the nested bundle that
 * initArguments unpacks, and setupViews binds the views. onActivityCreated then configures PDFView
 * and loads the document at currentPage, with this fragment as the load-complete and page-change
 * listener. loadComplete logs metadata and the outline, onPageChanged updates the label, and
 * onSaveInstanceState stores the page so a recreated fragment reopens on it.
 */
package de.weldetia.stashcat.fileviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.shockwave.pdfium.PdfDocument;

import de.weldetia.stashcat.R;
import de.weldetia.stashcat.base.BaseContentFragment;
import de.heinkingmedia.stashcat.stashlog.StashLog;
import de.weldetia.stashcat_api.model.cloud.File;

import java.util.List;

public class PdfFragment extends BaseContentFragment implements OnLoadCompleteListener, OnPageChangeListener {

    private PDFView pdfView;
    private LinearLayout pageIndexLayout;
    private RelativeLayout pageIndexContainer;
    private TextView pageIndexText;
    /**
     * Zero-based page index. It is written by onPageChanged, saved under "currentPage" and used as
     * the default page when loading.
     */
    private int currentPage;

    private final String logTag = getClass().getSimpleName();

    private File fileInfo;
    private java.io.File pdfFile;

    /**
     * The metadata File goes in as a Parcelable and the local file as a Serializable, under the
     * "params" bundle next to the target fragment class.
     */
    public static Bundle createArguments(java.io.File aLocalFile, File aFileInfo) {
        Bundle finalBundle = new Bundle();

        Bundle parameterBundle = new Bundle();
        parameterBundle.putParcelable("fileInfo", aFileInfo);
        parameterBundle.putSerializable("file", aLocalFile);

        finalBundle.putSerializable("targetFragment", PdfFragment.class);
        finalBundle.putBundle("params", parameterBundle);

        return finalBundle;
    }

    ////////////////////////// Callback Methods //////////////////////////

    @Override
    public void loadComplete(int pages) {
        StashLog.d(logTag, "PDF Document has %d pages.", pdfView.getPageCount());
        // With a single page, the page index label has nothing to show and is hidden.
        if(pdfView.getPageCount() == 1) pageIndexLayout.setVisibility(View.GONE);

        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        StashLog.d(logTag, "title = %s\nauthor = %s\n subject = %s\nkeywords = %s\ncreator = %s\n" +
                        "producer = %s\ncreationDate = %s\nmodDate = %s\n",
                meta.getTitle(), meta.getAuthor(), meta.getSubject(),
                meta.getKeywords(), meta.getCreator(), meta.getProducer(),
                meta.getCreationDate(), meta.getModDate());
        // The outline is logged starting with a single dash for the top level.
        printTableOfContents(pdfView.getTableOfContents(), "-");
    }

    @Override
    public void onPageChanged(int newPageIndex, int pageCount) {
        StashLog.d(logTag, "current page: %d new page %d", this.currentPage, newPageIndex);
        // The label is one-based: page index 0 shows "1".
        String indexText = Integer.toString(newPageIndex + 1);
        pageIndexText.setText(indexText);
        currentPage = newPageIndex;
    }

    ////////////////////////// Lifecycle Methods //////////////////////////

    @Override
    protected void initArguments(@NonNull Bundle arguments) {
        fileInfo = arguments.getParcelable("fileInfo");
        pdfFile = (java.io.File) arguments.getSerializable("file");
    }

    @Override
    protected void setupToolbar(@NonNull AppCompatActivity aActivity) {
        setHasOptionsMenu(true);

        ActionBar bar = aActivity.getSupportActionBar();
        if (bar != null) {
            bar.setHomeAsUpIndicator(R.drawable.ic_close_white_24px);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(fileInfo.getName());
        }
    }

    @Override
    protected void setupViews(@NonNull View aRootView, @NonNull Context aAppContext) {
        pdfView = aRootView.findViewById(R.id.pdfViewer);
        pageIndexLayout = aRootView.findViewById(R.id.ll_pdf_page_index);
        pageIndexText = aRootView.findViewById(R.id.tv_pdf_page_index);
        pageIndexContainer = aRootView.findViewById(R.id.rl_pdf_page_index);
    }

    @SuppressLint("DefaultLocale")
    public void printTableOfContents(List<PdfDocument.Bookmark> aContents, String aSeparator) {
        for (PdfDocument.Bookmark bookmark : aContents) {
            StashLog.d(logTag, "%s %s, p %d", aSeparator, bookmark.getTitle(), bookmark.getPageIdx());
            if(bookmark.hasChildren()) printTableOfContents(bookmark.getChildren(),aSeparator+"-");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A recreated fragment resumes at the saved page, and a new one starts at page 0.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage");
        } else {
            currentPage = 0;
        }

        // Loads only when setupViews found the PDF view.
        if (pdfView != null) {
            pdfView.useBestQuality(true);
            pdfView.setBackground(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.background_link_share)));
            pdfView.fromFile(pdfFile)
                    .defaultPage(currentPage)
                    .enableAnnotationRendering(true)
                    .enableDoubletap(true)
                    .enableSwipe(true)
                    .onRender((page, pageCount, offset) -> pdfView.fitToWidth())
                    .onPageScroll((OnPageScrollListener) (page, positionOffset) -> {
                        if (pageIndexLayout.getVisibility() == View.VISIBLE) {
                            // Moves the label through the free height of its container in
                            // proportion to the scroll position. With a container of 1000 px, a
                            // label of 100 px and an offset of 0.5, it sits 450 px down.
                            pageIndexLayout.setTranslationY((pageIndexContainer.getHeight() - pageIndexLayout.getHeight()) * positionOffset);
                        }
                    })
                    .onPageChange((OnPageChangeListener)this)
                    .onLoad((OnLoadCompleteListener)this)
                    .load();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the page that onActivityCreated reads back after recreation.
        outState.putInt("currentPage", currentPage);
    }
}
