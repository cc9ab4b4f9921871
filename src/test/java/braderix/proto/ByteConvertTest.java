package braderix.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import braderix.pack.DataBuffer;

public class ByteConvertTest {

    @Test
    public void numbersRoundTripLittleEndianThroughPackTool() {
        DataBuffer buf = new DataBuffer(64);
        PackTool.pushInt32(buf, 0x12345678);
        PackTool.pushInt32(buf, -2);
        PackTool.pushInt16(buf, (short) -2);
        PackTool.pushInt16(buf, (short) 0xFFFE);
        // low byte first, as DataBuffer.getValue reads packet values
        assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 },
                java.util.Arrays.copyOf(buf.getBuf(), 4));
        assertEquals(0x12345678, DataBuffer.getValue(buf.getBuf(), 0));

        assertEquals(0x12345678, PackTool.getInt32(buf));
        assertEquals(-2, PackTool.getInt32(buf));
        assertEquals(-2, PackTool.getInt16(buf));
        assertEquals(65534, PackTool.getUint16(buf));
    }

    @Test
    public void voiceGroupTextRoundTripsThroughBytes() {
        // ProtoInterface.sendText turns the chars into bytes, onText turns the relayed bytes back
        String text = "語音 chat ✓";
        byte[] bytes = ByteConvert.charArray2ByteArray(text.toCharArray());
        assertEquals(text.length() * 2, bytes.length);
        assertArrayEquals(new byte[] { 0x41, 0x00 }, ByteConvert.charArray2ByteArray(new char[] { 'A' }));
        assertEquals(text, new String(ByteConvert.byteArray2CharArray(bytes)));
        assertNull(ByteConvert.byteArray2CharArray(null));
    }
}
