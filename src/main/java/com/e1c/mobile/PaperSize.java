package com.e1c.mobile;

/**
 * Paper sizes by the index that the engine passes to PrinterDriver.begin.
 */
public enum PaperSize
{
    AUTO(0), A4(1), CUSTOM(2), LETTER(3), LEGAL(4), EXECUTIVE(5), A5(6), B5(7), ENV_10(8), ENV_DL(9),
    ENV_C6(10), JAPANESE_POSTCARD(11), A6(12), DBL_JAPANESE_POSTCARD_ROTATED(13);

    public final int value;

    PaperSize(int value)
    {
        this.value = value;
    }
}
