/**
 * Buffers input into four-byte blocks for a subclass's processBlock and counts every byte fed.
 * write tops up a part-filled buffer, passes whole blocks straight from the caller's array, then
 * buffers the tail. finish pads, reports the bit length and calls computeDigest, and close resets
 * the count and buffer for a new message.
 */
public abstract class BlockDigest implements ScreenCommandHandler
{
    private byte[] buffer;

    private int bufferPos;

    private long byteCount;

    protected BlockDigest()
    {
        buffer = new byte[4];
        bufferPos = 0;
        byteCount = 0;
    }


    private void updateByte(byte b)
    {
        buffer[bufferPos++] = b;
        if (bufferPos == buffer.length)
        {
            processBlock(buffer, 0);
            bufferPos = 0;
        }

        ++byteCount;
    }


    public final void write(byte[] buf, int offset, int length)
    {
    
        // complete the buffer
        while (bufferPos != 0 && length > 0)
        {
            updateByte(buf[offset]);
            ++offset;
            --length;
        }
    
        // process whole parts
        while (length > buffer.length)
        {
            // bufferPos is 0 here, so blocks are read in place from buf; length 9 processes two
            // blocks and buffers 1 byte, while an exact 4-byte remainder goes through updateByte,
            // which processes it when full.
            processBlock(buf, offset);
            offset += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
        }
    
        // put rest back in buffer
        while (length > 0)
        {
            updateByte(buf[offset]);
            ++offset;
            --length;
        }
    }


    public final void finish()
    {
        // Final padding and length
        long bitLength = (byteCount << 3);
    
        // Add the pad bytes.
        updateByte((byte)128);
        // bitLength was taken before padding because pad bytes also raise byteCount; 5 bytes give
        // 40 bits, then 0x80 and two zeros complete the block.
        while (bufferPos != 0)
        {
            updateByte((byte)0);
        }
    
        processLength(bitLength);
    
        computeDigest();
    }


    public void close()
    {
        byteCount = 0;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
    }


    protected abstract void processBlock(byte[] buf,
            int offset);


    protected abstract void processLength(long bitLength);


    protected abstract void computeDigest();


} // end of class BlockDigest
