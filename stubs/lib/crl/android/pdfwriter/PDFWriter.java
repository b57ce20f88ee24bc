// Stand-in for the crl.android.pdfwriter library's PDFWriter, written from its callers; no registry serves it.
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds a PDF 1.4 document in memory and writes it with writeContent. Every page has the size
 * given to the constructor; positions are in points from the page's bottom-left corner. Text uses
 * the standard Type1 fonts (Times-Roman until setFont), images are RGB XObjects compressed with
 * Flate.
 */
public class PDFWriter
{
    private int mWidth;
    private int mHeight;
    private List<Page> mPages = new ArrayList<Page>();
    private Page mCurrentPage;
    //Fonts used so far, as "subtype baseFont encoding"; entry i is /F(i + 1)
    private List<String> mFonts = new ArrayList<String>();
    private String mFontSubtype = "Type1";
    private String mFontBase = "Times-Roman";
    private String mFontEncoding = "WinAnsiEncoding";

    private static class Page
    {
        StringBuilder content = new StringBuilder();
        List<Image> images = new ArrayList<Image>();
    }

    private static class Image
    {
        int width;
        int height;
        //Flate-compressed RGB samples, row by row from the top
        byte[] data;
    }

    public PDFWriter(int width, int height)
    {
        this.mWidth = width;
        this.mHeight = height;
        this.newPage();
    }

    public void newPage()
    {
        this.mCurrentPage = new Page();
        this.mPages.add(this.mCurrentPage);
    }

    public int getPageCount()
    {
        return this.mPages.size();
    }

    public void setCurrentPage(int pageNumber)
    {
        this.mCurrentPage = this.mPages.get(pageNumber);
    }

    public void setFont(String subtype, String baseFont, String encoding)
    {
        this.mFontSubtype = subtype;
        this.mFontBase = baseFont;
        this.mFontEncoding = encoding;
    }

    public void addText(int x, int y, int size, String text)
    {
        String font = this.mFontSubtype + " " + this.mFontBase + " " + this.mFontEncoding;
        if(!this.mFonts.contains(font))
        {
            this.mFonts.add(font);
        }
        StringBuilder escaped = new StringBuilder();
        for(char c : text.toCharArray())
        {
            if(c == '\\' || c == '(' || c == ')')
            {
                escaped.append('\\');
            }
            escaped.append(c == '\n' || c == '\r' ? ' ' : c);
        }
        this.mCurrentPage.content.append("BT /F").append(this.mFonts.indexOf(font) + 1).append(' ').append(size)
            .append(" Tf ").append(x).append(' ').append(y).append(" Td (").append(escaped).append(") Tj ET\n");
    }

    public void addLine(int fromX, int fromY, int toX, int toY)
    {
        this.mCurrentPage.content.append(fromX).append(' ').append(fromY).append(" m ")
            .append(toX).append(' ').append(toY).append(" l S\n");
    }

    public void addRectangle(int x, int y, int width, int height)
    {
        this.mCurrentPage.content.append(x).append(' ').append(y).append(' ')
            .append(width).append(' ').append(height).append(" re S\n");
    }

    /**
     * Places the bitmap, as it is now, in the box whose bottom-left corner is x, y. Transparent
     * pixels are blended onto white paper.
     */
    public void addImage(int x, int y, int width, int height, Bitmap bitmap)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try
        {
            DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
            byte[] rgb = new byte[3];
            for(int pixel : pixels)
            {
                int alpha = pixel >>> 24;
                for(int i = 0; i < 3; i++)
                {
                    int channel = (pixel >> (16 - 8 * i)) & 0xFF;
                    rgb[i] = (byte)((channel * alpha + 255 * (255 - alpha)) / 255);
                }
                deflater.write(rgb);
            }
            deflater.close();
        }
        catch(IOException e)
        {
            throw new IllegalStateException(e);
        }
        Image image = new Image();
        image.width = w;
        image.height = h;
        image.data = compressed.toByteArray();
        this.mCurrentPage.images.add(image);
        this.mCurrentPage.content.append("q ").append(width).append(" 0 0 ").append(height).append(' ')
            .append(x).append(' ').append(y).append(" cm /Im").append(this.mCurrentPage.images.size()).append(" Do Q\n");
    }

    /**
     * Writes the whole document; the text is encoded with the given charset.
     */
    public void writeContent(OutputStream out, String charset) throws IOException
    {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        pdf.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes("ISO-8859-1"));
        //Objects: 1 catalog, 2 page tree, then the fonts, then each page with its content and images
        int firstPage = 3 + this.mFonts.size();
        StringBuilder kids = new StringBuilder();
        StringBuilder fonts = new StringBuilder();
        int number = firstPage;
        for(Page page : this.mPages)
        {
            kids.append(number).append(" 0 R ");
            number += 2 + page.images.size();
        }
        for(int i = 0; i < this.mFonts.size(); i++)
        {
            fonts.append("/F").append(i + 1).append(' ').append(3 + i).append(" 0 R ");
        }
        addObject(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        addObject(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + this.mPages.size() + " >>", null);
        for(String font : this.mFonts)
        {
            String[] parts = font.split(" ");
            addObject(pdf, offsets, "<< /Type /Font /Subtype /" + parts[0] + " /BaseFont /" + parts[1]
                + " /Encoding /" + parts[2] + " >>", null);
        }
        number = firstPage;
        for(Page page : this.mPages)
        {
            StringBuilder images = new StringBuilder();
            for(int i = 0; i < page.images.size(); i++)
            {
                images.append("/Im").append(i + 1).append(' ').append(number + 2 + i).append(" 0 R ");
            }
            addObject(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + this.mWidth + " " + this.mHeight
                + "] /Resources << /Font << " + fonts + ">> /XObject << " + images + ">> >> /Contents "
                + (number + 1) + " 0 R >>", null);
            byte[] content = page.content.toString().getBytes(charset);
            addObject(pdf, offsets, "<< /Length " + content.length + " >>", content);
            for(Image image : page.images)
            {
                addObject(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + image.width + " /Height " + image.height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + image.data.length + " >>", image.data);
            }
            number += 2 + page.images.size();
        }
        int xref = pdf.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for(int offset : offsets)
        {
            tail.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(xref).append("\n%%EOF\n");
        pdf.write(tail.toString().getBytes("ISO-8859-1"));
        pdf.writeTo(out);
    }

    private static void addObject(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream) throws IOException
    {
        offsets.add(pdf.size());
        pdf.write((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes("ISO-8859-1"));
        if(stream != null)
        {
            pdf.write("stream\n".getBytes("ISO-8859-1"));
            pdf.write(stream);
            pdf.write("\nendstream\n".getBytes("ISO-8859-1"));
        }
        pdf.write("endobj\n".getBytes("ISO-8859-1"));
    }
}
