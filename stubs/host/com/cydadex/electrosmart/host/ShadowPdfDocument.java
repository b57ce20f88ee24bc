// Stand-in for the host's PDF renderer (the native side of android.graphics.pdf.PdfDocument),
// which Robolectric lacks: a shadow registered in src/test/resources/robolectric.properties.
package com.cydadex.electrosmart.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import crl.android.pdfwriter.PDFWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs PdfDocument's native methods, so its own Java code (and PrintedPdfDocument's) runs as it
 * is. Each page's canvas draws on a Bitmap the size of the page's content area (the whole page
 * when there are no margins); this needs Robolectric's native graphics (graphicsMode=NATIVE).
 * writeTo hands the finished pages to PDFWriter, one image a page, all pages sized as the first.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
    private static final Map<Long, ShadowPdfDocument> sDocuments = new HashMap<Long, ShadowPdfDocument>();
    private static long sLastHandle;

    private List<PageImage> mPages = new ArrayList<PageImage>();
    private PageImage mCurrentPage;

    private static class PageImage
    {
        int width;
        int height;
        int contentLeft;
        int contentBottom;
        Bitmap bitmap;
    }

    @Implementation
    protected long nativeCreateDocument()
    {
        synchronized(sDocuments)
        {
            sDocuments.put(++sLastHandle, this);
            return sLastHandle;
        }
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
        int contentLeft, int contentTop, int contentRight, int contentBottom)
    {
        PageImage page = new PageImage();
        page.width = pageWidth;
        page.height = pageHeight;
        page.contentLeft = contentLeft;
        page.contentBottom = contentBottom;
        page.bitmap = Bitmap.createBitmap(contentRight - contentLeft, contentBottom - contentTop, Bitmap.Config.ARGB_8888);
        synchronized(sDocuments)
        {
            sDocuments.get(document).mCurrentPage = page;
        }
        //The page's PdfCanvas takes this native canvas and frees it when the page is finished
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
            ClassParameter.from(long.class, page.bitmap.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long document)
    {
        this.mPages.add(this.mCurrentPage);
        this.mCurrentPage = null;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException
    {
        if(this.mPages.isEmpty())
        {
            return;
        }
        PDFWriter writer = new PDFWriter(this.mPages.get(0).width, this.mPages.get(0).height);
        for(int i = 0; i < this.mPages.size(); i++)
        {
            PageImage page = this.mPages.get(i);
            if(i > 0)
            {
                writer.newPage();
            }
            writer.addImage(page.contentLeft, page.height - page.contentBottom,
                page.bitmap.getWidth(), page.bitmap.getHeight(), page.bitmap);
        }
        writer.writeContent(out, "ISO-8859-1");
    }

    @Implementation
    protected void nativeClose(long document)
    {
        synchronized(sDocuments)
        {
            sDocuments.remove(document);
        }
        this.mPages.clear();
    }
}
