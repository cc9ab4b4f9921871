/*
 * Part of the stand-in for the native library proto-jni: the voice codec
 * behind ProtoInterface.encode, sendVoice and getVoices. It is Opus, from the served pure-Java
 * package Concentus: one voice frame is one Opus packet holding the 80 ms of 16-bit mono PCM that
 * AudioProcess records (made of 20 ms Opus frames), and it is decoded at whatever rate the
 * player asks for.
 */
package standin;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusRepacketizer;

class VoiceCodec {

    /** Opus in the codec numbering of AudioProcess (ProtoInterface.getQC's high byte). */
    static final int CODEC_OPUS = 10;

    private static final int BITRATE = 16000;

    /** Whether Opus works at this sample rate. */
    static boolean rateOk(int rate) {
        return rate == 8000 || rate == 12000 || rate == 16000 || rate == 24000 || rate == 48000;
    }

    /** Encodes one stream of voice frames; each instance keeps the state of its stream. */
    static class Encoder {
        private final OpusEncoder mEncoder;
        private final int mRate;

        Encoder(int rate) {
            try {
                mEncoder = new OpusEncoder(rate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
            mEncoder.setBitrate(BITRATE);
            mRate = rate;
        }

        int rate() {
            return mRate;
        }

        /**
         * One voice frame from PCM (16-bit little-endian mono) of a whole number of 20 ms frames,
         * at most 120 ms. Null when the PCM is no such length.
         */
        synchronized byte[] encode(byte[] pcm, int offset, int length) {
            short[] samples = new short[length / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8));
            }
            return encode(samples);
        }

        synchronized byte[] encode(short[] samples) {
            int frame = mRate / 50;
            int frames = samples.length / frame;
            if (frames == 0 || frames > 6 || samples.length % frame != 0) {
                return null;
            }
            try {
                OpusRepacketizer packet = new OpusRepacketizer();
                for (int i = 0; i < frames; i++) {
                    // a buffer of its own per frame: the repacketizer keeps referring to it
                    byte[] part = new byte[1275];
                    int n = mEncoder.encode(samples, i * frame, frame, part, 0, part.length);
                    packet.addPacket(part, 0, n);
                }
                byte[] out = new byte[1275 * frames + 8];
                int n = packet.createPacket(out, 0, out.length);
                byte[] voice = new byte[n];
                System.arraycopy(out, 0, voice, 0, n);
                return voice;
            } catch (OpusException e) {
                return null;
            }
        }
    }

    /** Decodes one stream of voice frames at one output rate. */
    static class Decoder {
        private final OpusDecoder mDecoder;
        private final short[] mOut;

        Decoder(int rate) {
            try {
                mDecoder = new OpusDecoder(rate, 1);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
            mOut = new short[rate * 120 / 1000];
        }

        /** The frame's PCM, or null when it is no Opus packet. */
        short[] decode(byte[] voice) {
            try {
                int n = mDecoder.decode(voice, 0, voice.length, mOut, 0, mOut.length, false);
                short[] pcm = new short[n];
                System.arraycopy(mOut, 0, pcm, 0, n);
                return pcm;
            } catch (OpusException e) {
                return null;
            }
        }
    }

    /** A voice-like test signal: a tone at hz whose loudness swells four times a second, like syllables. */
    static short[] talk(int rate, double seconds, int hz) {
        short[] pcm = new short[(int) (rate * seconds)];
        for (int i = 0; i < pcm.length; i++) {
            double t = (double) i / rate;
            double syllable = 0.55 + 0.45 * Math.sin(2 * Math.PI * 4 * t);
            pcm[i] = (short) (9000 * syllable * Math.sin(2 * Math.PI * hz * t));
        }
        return pcm;
    }

    /** Root mean square level in dB below full scale; -inf for silence. */
    static double level(short[] pcm, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (double) pcm[i] * pcm[i];
        }
        if (length == 0 || sum == 0) {
            return Double.NEGATIVE_INFINITY;
        }
        return 20 * Math.log10(Math.sqrt(sum / length) / 32768.0);
    }
}
