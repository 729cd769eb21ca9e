/*
 * Screen tile origin and encoded image bytes; null data is never sent.
 */
package remote.screen;

public class ScreenBlock {
    public short blockX;
    public short blockY;
    public byte[] data;
}
