/*
 * Parses a WAV stream as RIFF chunks to find a track title. load checks the 12-byte RIFF/WAVE
 * header, then walks the top-level chunks, skipping each one with its pad byte until a LIST chunk
 * yields a title. title scans that LIST body's entries, and read, fourCc and skip are the
 * little-endian byte helpers both of them share.
 */
package com.mivorio.dev230101.app214410;

import android.content.res.AssetFileDescriptor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a shipped sound file (a WAV) and gives its embedded title, the INAM entry of its RIFF
 * LIST/INFO chunk, as the song title; ShoutcastInfo.empty() when it has none. Closes the descriptor.
 */
public class AssetLoader extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetLoader (OnTaskCompleted listener)
	{
		super (listener);
	}

	@Override
	protected ShoutcastInfo load (AssetFileDescriptor descriptor) throws IOException
	{
		// createInputStream starts at the descriptor's start offset and stops after its length.
		try (AssetFileDescriptor fd = descriptor; DataInputStream in = new DataInputStream (new BufferedInputStream (fd.createInputStream ())))
		{
			ByteBuffer header = read (in, 12);
			if (!"RIFF".equals (fourCc (header)))
			{
				return ShoutcastInfo.empty ();
			}
			// The RIFF size counts the 4-byte WAVE tag, which is read next, plus all the chunks;
			// the mask reads the size as unsigned, so values above 2^31 stay positive.
			long left = (header.getInt () & 0xffffffffL) - 4;
			if (!"WAVE".equals (fourCc (header)))
			{
				return ShoutcastInfo.empty ();
			}
			// Chunks are word-aligned: an odd size is followed by a pad byte.
			while (left >= 8)
			{
				ByteBuffer chunk = read (in, 8);
				String id = fourCc (chunk);
				long size = chunk.getInt () & 0xffffffffL;
				// left drops by the header, the body and the pad byte: a 9-byte chunk uses 8 + 9 +
				// 1 = 18 bytes. The loop stops once fewer than a chunk header's 8 bytes remain.
				left -= 8 + size + (size & 1);
				if ("LIST".equals (id) && size >= 4)
				{
					String title = title (read (in, (int) size));
					if (title.length () > 0)
					{
						return new ShoutcastInfo (title);
					}
					// The LIST body was read whole, so only its pad byte is left to skip before
					// the next chunk header.
					skip (in, size & 1);
				}
				else
				{
					skip (in, size + (size & 1));
				}
			}
			return ShoutcastInfo.empty ();
		}
	}

	// The INAM text of a LIST chunk's body of type INFO, up to its first NUL; "" when none.
	private static String title (ByteBuffer list)
	{
		if (!"INFO".equals (fourCc (list)))
		{
			return "";
		}
		while (list.remaining () >= 8)
		{
			String id = fourCc (list);
			int size = list.getInt ();
			if ("INAM".equals (id))
			{
				int start = list.position ();
				int end = start;
				// The scan stops at the first NUL or at the entry's declared end, so a
				// NUL-terminated name loses its terminator.
				while (end < start + size && list.get (end) != 0)
				{
					end++;
				}
				return new String (list.array (), start, end - start, StandardCharsets.UTF_8).trim ();
			}
			// Moves past the entry and its pad byte, but never beyond the buffer's limit.
			list.position (Math.min (list.limit (), list.position () + size + (size & 1)));
		}
		return "";
	}

	private static ByteBuffer read (DataInputStream in, int length) throws IOException
	{
		byte[] bytes = new byte[length];
		in.readFully (bytes);
		return ByteBuffer.wrap (bytes).order (ByteOrder.LITTLE_ENDIAN);
	}

	private static String fourCc (ByteBuffer buffer)
	{
		byte[] id = new byte[4];
		buffer.get (id);
		return new String (id, StandardCharsets.US_ASCII);
	}

	private static void skip (InputStream in, long count) throws IOException
	{
		while (count > 0)
		{
			// skip may move fewer bytes than asked, or none; reading one byte then tells a stalled
			// stream from one at its end, which throws EOFException.
			long skipped = in.skip (count);
			if (skipped <= 0)
			{
				if (in.read () < 0)
				{
					throw new EOFException ();
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}
}
