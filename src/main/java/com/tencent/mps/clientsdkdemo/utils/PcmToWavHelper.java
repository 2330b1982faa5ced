package com.tencent.mps.clientsdkdemo.utils;

import android.media.AudioFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Wraps raw PCM in a WAV (RIFF) container.
 */
public class PcmToWavHelper {

    /**
     * Writes a 44-byte WAV header for the given format, then the PCM bytes unchanged.
     *
     * @param encoding an AudioFormat.ENCODING_PCM_* constant; float samples get format tag 3
     */
    public static void pcmToWav(String pcmPath, String wavPath, boolean deletePcm, int sampleRate,
            int channels, int encoding) throws IOException {
        int bits = bitsPerSample(encoding);
        File pcmFile = new File(pcmPath);
        long dataLen = pcmFile.length();
        int blockAlign = channels * bits / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataLen)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16)
                .putShort((short) (encoding == AudioFormat.ENCODING_PCM_FLOAT ? 3 : 1))
                .putShort((short) channels).putInt(sampleRate).putInt(sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) bits);
        header.put("data".getBytes()).putInt((int) dataLen);

        try (FileInputStream in = new FileInputStream(pcmFile);
             FileOutputStream out = new FileOutputStream(wavPath)) {
            out.write(header.array());
            FileUtils.copy(in, out);
        }
        if (deletePcm) {
            pcmFile.delete();
        }
    }

    /**
     * Bits in one sample of an AudioFormat.ENCODING_PCM_* constant; 16 for any other value.
     */
    public static int bitsPerSample(int encoding) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return 8;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return 24;
            case AudioFormat.ENCODING_PCM_32BIT:
            case AudioFormat.ENCODING_PCM_FLOAT:
                return 32;
            default:
                return 16;
        }
    }
}
