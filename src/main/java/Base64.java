import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  A class that provides Base64 encoding of byte arrays.
 */
public final class Base64
{
  private static final Base64Encoder encoder = new Base64Encoder();
  /**
   * Base64 encodes data to a byte array
   *
   * @param data the data to encode.
   */
  public static byte[] encode(byte[] data)
  {
    // Base64 emits 4 bytes per 3 input bytes, rounding up: 10 bytes give ((10 + 2) / 3) * 4 = 16.
    int outputSize = ((data.length + 2) / 3) << 2;
    ByteArrayOutputStream out = new ByteArrayOutputStream(outputSize);
    try
      {
        encoder.encode(data, 0, data.length, out);
      }
    catch (IOException e)
      {
        // IOException is wrapped unchecked so callers need not declare it.
        throw new RuntimeException("exception encoding base64 string: " + e);
      }
    return out.toByteArray();
  }
}
