/*
 * Root of the packet hierarchy. serialize, encode and deserialize each throw until a subclass
 * overrides them, so every packet type must supply its own field coding.
 */
package braderix.im;

import java.util.List;

import braderix.pack.DataBuffer;

public class JDataT implements ISerialize, IDataEncoder {

    JDataT() {}

    public static final int DATATYPE_NONE = 0;


    private static void Push(byte data, byte[] buf) {
    }

    public void serialize(List<byte[]> data) {
        throw new RuntimeException("Assertion");
    }

     public byte[] encode( byte[] buf, int flag) {
         throw new RuntimeException("Assertion");
     }

    public void deserialize(DataBuffer buf)
    {
        throw new RuntimeException("Assertion");
    }
}
