// Stand-in for crl.android.pdfwriter.PDFWriter (a PDF writing library), signatures only, written from this project's callers; the PDF issue fills it.
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

public class PDFWriter {

    public PDFWriter(int pageWidth, int pageHeight) {
    }

    public void newPage() {
    }

    public int getPageCount() {
        return 0;
    }

    public void setCurrentPage(int pageNumber) {
    }

    public void setFont(String subType, String baseFont, String encoding) {
    }

    public void addText(int leftPosition, int topPositionFromBottom, int fontSize, String text) {
    }

    public void addLine(int fromLeft, int fromBottom, int toLeft, int toBottom) {
    }

    public void addRectangle(int fromLeft, int fromBottom, int width, int height) {
    }

    public void addImage(int fromLeft, int fromBottom, int width, int height, Bitmap bitmap) {
    }

    public void writeContent(OutputStream out, String charset) throws IOException {
    }
}
