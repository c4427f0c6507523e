/*
 * Reads a watermark container from a file or stream and keeps the payload of the first entry whose
 * format matches the one requested. load parses the fixed header into the size, position and entry
 * count, then walks the entries in order, consuming every non-matching payload so the stream stays
 * aligned on the next entry header. It returns null on a short stream, a bad magic, a negative
 * entry size or when no entry matches. readData reads exactly the requested byte count, and getInt
 * decodes each header integer.
 */
package com.ss.aivsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/* Watermark file format:
 * Header : "wtmk" unused(4byte) width(4byte) height(4byte) posX(4byte) posY(4byte) number(4byte)
 * Entries: "wmdt" size(4byte) format(4byte) byte[size], repeated number times
 * All integers are big endian.
 */
public class AVWaterMark {
	
	private int mWidth;
	private int mHeight;
	private int mPosX;
	private int mPosY;
	private int mFormat;
	private int mLineSize;
	private byte[] mBuffer;
	/**
	 * Entry count taken from the header; it only bounds the entry loop in load and has no getter.
	 */
	private int mNumber;
	public AVWaterMark()
	{
		
	}
	public int getWidth()
	{
		return mWidth;
	}
	public void setWidth(int w)
	{
		mWidth = w;
	}
	public int getHeight()
	{
		return mHeight;
	}
	public void setHeight(int h)
	{
		mHeight = h;
	}
	
	public int getLinesize()
	{
		return mLineSize;
	}
	
	public void setLineSize(int size)
	{
		mLineSize = size;
	}
	
	public int getFormat()
	{
		return mFormat;
	}
	public void setFormat(int format)
	{
		mFormat = format;
	}
	public int getPosY()
	{
		return mPosY;
	}
	public int getPosX()
	{
		return mPosX;
	}
	/**
	 * The file stream is closed by try-with-resources once load returns, since the matched payload
	 * has already been copied into memory.
	 */
	public static final AVWaterMark load(String fileName, int format) throws IOException
	{
		try (FileInputStream fileIS = new FileInputStream(new File(fileName)))
		{
			return load(fileIS,  format);
		}
	}
	/**
	 * Builds a big-endian value by shifting the accumulator left 8 bits per byte and OR-ing the
	 * byte masked with 0xff, which stops a negative byte's sign extension from overwriting higher
	 * bits. Bytes 00 00 01 02 give 258. The caller must ensure offset + 4 <= b.length.
	 */
	public static int getInt(byte[] b, int offset)
	{
		int ret = 0;
		
		for (int i = offset; i < offset+4; i++)
		{
			ret <<= 8;
			ret |= b[i] & 0xff;
		}
		
		return ret;
	}
	
	public static final AVWaterMark load(InputStream is, int format) throws IOException
	{
		AVWaterMark watermark = new AVWaterMark();
		
		// 28 bytes are the 4-byte magic, the 4 unused bytes and five 4-byte integers.
		byte[] buffer = readData(is, 28);
        int index = 0;
		if (buffer == null)
		{
			return null;
		}
		//check wtmk magic
		if (buffer[0] != 'w' || buffer[1] != 't' || buffer[2] != 'm' || buffer[3] != 'k')
		{
			return null;
		}
		
		// Skips the magic and the unused field, so width is read from offset 8.
		index+=8;
		watermark.mWidth = getInt(buffer, index);
		index+=4;
		watermark.mHeight = getInt(buffer, index);
		index+=4;
		watermark.mPosX = getInt(buffer, index);
		index+=4;
		watermark.mPosY = getInt(buffer, index);
		index+=4;
		watermark.mNumber = getInt(buffer, index);
		// A zero or negative count skips the loop and load returns null.
		for (int i = 0; i < watermark.mNumber; i++)
		{
			// The 12-byte entry header: magic, size and format.
			buffer = readData(is, 12);
			if (buffer == null)
			{
				return null;
			}
			
			//check wmdt magic
			if (buffer[0] != 'w' || buffer[1] != 'm' || buffer[2] != 'd' || buffer[3] != 't')
			{
				return null;
			}
			int size =getInt(buffer, 4);
			int fmt = getInt(buffer, 8);
			if (size < 0)
			{
				return null;
			}
			
			// The first matching entry wins, and any later entries are left unread in the stream.
			if (format == fmt)
			{
				watermark.mFormat = fmt;
				//read in watermark data
				watermark.mBuffer = readData(is, size);
				if (watermark.mBuffer == null)
				{
					return null;
				}
				else
				{
					return watermark;
				}
			}
			else
			{
				//skip watermark data, read through, as a stream may skip fewer bytes than asked
				if (readData(is, size) == null)
				{
					return null;
				}
			}
		}
		return null;
	}
	/**
	 * Loops because read may return fewer bytes than asked. It returns null if the stream ends
	 * before size bytes, and an empty array when size is 0. The initial capacity is capped at
	 * 8192, so a large declared size allocates only as data actually arrives.
	 */
	private static byte[] readData(InputStream is, int size) throws IOException
	{
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
		int remaining = size;
		while (remaining > 0)
		{
			int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
			{
				return null;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	public byte[] getBuffer()
	{
		return mBuffer;
	}
	
}
