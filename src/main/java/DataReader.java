/**
 * Reads a reply's bytes from the start; remaining counts what is left. readByte gives -1 at the
 * end, so a list reader stops there.
 */
final class DataReader
{
    private byte[] data;
    private int position;
    int remaining;

    DataReader(byte[] data)
    {
        this.data = data;
        remaining = data.length;
    }

    final byte readByte()
    {
        // At the end it returns -1 without moving, so later reads keep giving -1.
        if (remaining <= 0)
        {
            return -1;
        }
        remaining--;
        return data[position++];
    }

    final void readFully(byte[] out) throws java.io.EOFException
    {
        // Checked before copying, so a short reply leaves position and remaining unchanged.
        if (out.length > remaining)
        {
            throw new java.io.EOFException();
        }
        System.arraycopy(data, position, out, 0, out.length);
        position += out.length;
        remaining -= out.length;
    }
}
