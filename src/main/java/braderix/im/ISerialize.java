/*
 * Two-way packet coding: serialize appends byte chunks to a list, and deserialize reads fields
 * back from a DataBuffer.
 */
package braderix.im;

import java.util.List;

import braderix.pack.DataBuffer;

interface ISerialize {
    void serialize(List<byte[]> buf);
    void deserialize(DataBuffer buf);
}
