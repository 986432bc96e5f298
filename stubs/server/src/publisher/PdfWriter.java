/*
 * Part of the publisher stand-in: writes the small PDF files of the e-paper issues it serves
 * (see EpaperData). Plain PDF 1.4 with the standard fonts Helvetica and Helvetica-Bold, text in
 * WinAnsi (Latin-1) encoding, filled and stroked rectangles; nothing compressed. The output
 * depends only on the pages given, so an issue's archive has the same bytes on every request.
 */
package publisher;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PdfWriter {

    /** One page: its size in points and its drawing, built top-down (y counts from the top). */
    static final class Page {
        final int width, height;
        private final StringBuilder ops = new StringBuilder();

        Page(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** Fills (and with a border colour also strokes) a rectangle; colours are 0xRRGGBB, -1 for none. */
        Page rect(float x, float y, float w, float h, int fill, int border) {
            if (fill >= 0) ops.append(rgb(fill, "rg"));
            if (border >= 0) ops.append(rgb(border, "RG")).append("0.8 w\n");
            ops.append(num(x)).append(' ').append(num(height - y - h)).append(' ').append(num(w)).append(' ')
                    .append(num(h)).append(" re ").append(fill >= 0 ? (border >= 0 ? "B" : "f") : "S").append('\n');
            return this;
        }

        /** One line of text whose baseline is at y. */
        Page text(float x, float y, float size, boolean bold, int color, String s) {
            ops.append(rgb(color, "rg")).append("BT /").append(bold ? "F2 " : "F1 ").append(num(size)).append(" Tf ")
                    .append(num(x)).append(' ').append(num(height - y)).append(" Td (").append(escape(s)).append(") Tj ET\n");
            return this;
        }

        /** Text wrapped to width (Helvetica averages about half the font size per character); returns the y below it. */
        float paragraph(float x, float y, float width, float size, boolean bold, int color, String s) {
            int perLine = Math.max(8, (int) (width / (size * (bold ? 0.56f : 0.5f))));
            StringBuilder line = new StringBuilder();
            for (String word : s.split(" ")) {
                if (line.length() > 0 && line.length() + word.length() + 1 > perLine) {
                    text(x, y, size, bold, color, line.toString());
                    y += size * 1.3f;
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            if (line.length() > 0) {
                text(x, y, size, bold, color, line.toString());
                y += size * 1.3f;
            }
            return y;
        }
    }

    private PdfWriter() {
    }

    static byte[] write(List<Page> pages) {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + p.width + " " + p.height + "] /Resources "
                    + "<< /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (6 + 2 * i) + " 0 R >>");
            String ops = p.ops.toString();
            objects.add("<< /Length " + ops.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + ops + "endstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        append(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            append(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        append(out, tail.toString());
        return out.toByteArray();
    }

    private static void append(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String rgb(int c, String op) {
        return num(((c >> 16) & 255) / 255f) + " " + num(((c >> 8) & 255) / 255f) + " " + num((c & 255) / 255f) + " " + op + "\n";
    }

    private static String num(float f) {
        return String.format(Locale.ROOT, "%.2f", f);
    }

    // Characters outside Latin-1 become '?'; the string delimiters are escaped.
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\');
            b.append(c < 256 ? c : '?');
        }
        return b.toString();
    }
}
