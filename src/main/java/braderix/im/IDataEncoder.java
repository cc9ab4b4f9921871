/*
 * Declares a package-private contract that encodes a byte array, given a length, into bytes.
 */
package braderix.im;

interface IDataEncoder {

	public byte[] encode(byte[] data, int len);
}
