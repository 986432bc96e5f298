/*
 * RecyclerView adapter that shows one thumbnail row per page in the activity's raw page array,
 * fetching that array from the activity on every call rather than keeping its own copy. Each
 * position resolves to a PdfPage through a bounds-checked lookup that yields null when out of
 * range, and each bound holder receives that page together with the activity.
 */
package app.pdf.thumb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfPage;

public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {
    private PdfReaderActivity activity;

    public ThumbnailAdapter(PdfReaderActivity activity) {
        this.activity = activity;
        setHasStableIds(true);
    }

    public ThumbnailHolder createViewHolder(View convertView) {
        return new ThumbnailHolder(convertView);

    }

    // No layout of its own; meant to be overridden.
    public int getItemLayoutId(){throw null;}

    @Override
    public void onBindViewHolder(ThumbnailHolder holder, int position) {
        holder.bindPage(getPdfRawPage(position), activity);
    }

    /**
     * Stable ids come from the page's own index, so a row keeps its id while its page stays the
     * same; a missing page reports -1.
     */
    @Override
    public long getItemId(int position) {
        PdfPage pdfPage = getPdfRawPage(position);
        if(pdfPage != null) {
            return pdfPage.getIndex();
        }
        return -1;
    }

    public PdfPage getPdfRawPage(int position){
        return activity.getAllPdfRawPages() != null && position >= 0 && position < activity.getAllPdfRawPages().length ? activity.getAllPdfRawPages()[position] : null;
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false));
    }

    @Override
    public int getItemCount() {
        PdfPage[] pdfRawPages = activity.getAllPdfRawPages();
        return pdfRawPages!=null ? pdfRawPages.length : 0;
    }

    /**
     * Type 1 marks a single page; double pages and positions with no page share type 0.
     */
    @Override
    public int getItemViewType(int position) {
        final PdfPage pdfPage = getPdfRawPage(position);
        return pdfPage != null && pdfPage.isSinglePage() ? 1 : 0;
    }
}
