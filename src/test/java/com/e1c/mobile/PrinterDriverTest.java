package com.e1c.mobile;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterDriverTest
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private static final String ESC = "\u001b";

    /** A bitmap whose pixels are the given colours, row by row. */
    private static Bitmap bitmap(int width, int height, int... colors)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colors.length; i++)
            bitmap.setPixel(i % width, i / width, colors[i]);
        return bitmap;
    }

    private static int[] row(int length, int color)
    {
        int[] colors = new int[length];
        java.util.Arrays.fill(colors, color);
        return colors;
    }

    private String written()
    {
        String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        out.reset();
        return text;
    }

    /** A PCL3 job: header, colour planes of each row in PackBits, form feed, end. */
    @Test
    public void pcl3Job() throws Exception
    {
        PrinterDriverPCL3 pcl = new PrinterDriverPCL3();
        pcl.begin(PaperSize.A4.value, out, null);
        assertEquals(ESC + "%-12345X" + ESC + "E" + ESC + "&l26A" + ESC + "&l0E" + ESC + "&l0L" + ESC + "*t300R"
                + ESC + "*r3U" + ESC + "*r0F" + ESC + "*r1A" + ESC + "*b2M", written());

        int[] pixels = new int[32];
        System.arraycopy(row(8, Color.BLACK), 0, pixels, 0, 8);
        System.arraycopy(row(8, Color.WHITE), 0, pixels, 8, 8);
        System.arraycopy(row(16, Color.RED), 0, pixels, 16, 16);
        pcl.printBitmap(bitmap(16, 2, pixels));
        // Row 1: black then white in every plane, literal bytes; row 2: red is a run of ones in
        // the red plane and of zeros in the others.
        String literal = "\u0001\u0000\u00ff";
        assertEquals(ESC + "*b3V" + literal + ESC + "*b3V" + literal + ESC + "*b3W" + literal
                + ESC + "*b2V\u00ff\u00ff" + ESC + "*b2V\u00ff\u0000" + ESC + "*b2W\u00ff\u0000", written());

        pcl.ejectPage();
        assertEquals("\f", written());
        pcl.finishJob();
        assertEquals(ESC + "*rC" + ESC + "%-12345X" + ESC + "E", written());
    }

    @Test
    public void pcl3PaperSizesAndMissingStream() throws Exception
    {
        new PrinterDriverPCL3().begin(PaperSize.LETTER.value, out, null);
        assertEquals(true, written().contains(ESC + "&l2A"));
        new PrinterDriverPCL3().begin(99, out, null);
        assertEquals(true, written().contains(ESC + "&l26A"));
        assertEquals(4, errorOf(() -> new PrinterDriverPCL3().begin(PaperSize.A4.value, null, null)));
    }

    /** The three strings of a ~HS answer; index 5 is paper out, index 45 ribbon out. */
    private static String status(boolean paperOut, boolean ribbonOut)
    {
        return "\u0002030," + (paperOut ? 1 : 0) + ",0,0245,000,0,0,0,000,0,0,0\u0003\r\n"
                + "\u0002001,0,0," + (ribbonOut ? 1 : 0) + ",1,2,6,0,00000000,1,000\u0003\r\n"
                + "\u00021234,0\u0003\r\n";
    }

    private static InputStream answers(String... statuses)
    {
        return new ByteArrayInputStream(String.join("", statuses).getBytes(StandardCharsets.ISO_8859_1));
    }

    interface Step
    {
        void run() throws ErrorCodeException;
    }

    private static int errorOf(Step step)
    {
        try
        {
            step.run();
            return 0;
        }
        catch (ErrorCodeException e)
        {
            return e.errorCode;
        }
    }

    /** A ZPL job: status checked, bitmaps downloaded, printed stacked and deleted. */
    @Test
    public void zplJob() throws Exception
    {
        PrinterDriverZPL zpl = new PrinterDriverZPL();
        zpl.begin(PaperSize.AUTO.value, out, answers(status(false, false), status(true, false)));
        assertEquals("~HS", written());

        zpl.printBitmap(bitmap(16, 3, row(48, Color.BLACK)));
        int[] halves = new int[16];
        System.arraycopy(row(4, Color.BLACK), 0, halves, 0, 4);
        System.arraycopy(row(4, Color.WHITE), 0, halves, 4, 4);
        System.arraycopy(halves, 0, halves, 8, 8);
        zpl.printBitmap(bitmap(8, 2, halves));
        assertEquals("~DGRIMAGE1.GRF,6,2,FFFFFFFFFFFF\n~DGRIMAGE2.GRF,2,1,F0F0\n", written());

        zpl.ejectPage();
        assertEquals("^XA^MNN^LL5^LH0,0^JUS^XZ^XA^POI^FO0,0^XGRIMAGE1.GRF,1,1^FS^FO0,3^XGRIMAGE2.GRF,1,1^FS^XZ"
                + "^XA^IDR:RIMAGE1.GRF^FS^IDR:RIMAGE2.GRF^FS^XZ", written());
        assertEquals(5, errorOf(zpl::finishJob));
        assertEquals("^XA^MNN^LL0^LH0,0^JUS^XZ^XA^POI^XZ~HS", written());
    }

    @Test
    public void zplStatusRules()
    {
        assertEquals(5, errorOf(() -> new PrinterDriverZPL().begin(0, out, answers(status(true, false)))));
        assertEquals(5, errorOf(() -> new PrinterDriverZPL().begin(0, out, answers(status(false, true)))));
        PrinterDriverZPL clear = new PrinterDriverZPL();
        assertEquals(0, errorOf(() -> clear.begin(0, out, answers(status(false, false), status(false, false)))));
        assertEquals(0, errorOf(clear::finishJob));
        assertEquals(4, errorOf(() -> new PrinterDriverZPL().begin(0, out, null)));
        assertEquals(4, errorOf(() -> new PrinterDriverZPL().begin(0, null, answers(status(false, false)))));
    }
}
