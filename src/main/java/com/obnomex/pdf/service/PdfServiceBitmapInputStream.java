/*
 * Client side of PdfService's page transfer. It is built with the request id from requestPage and
 * the socket id from openDocument. connect opens the local socket, sends the id, skips the header
 * codes and reads the bitmap size. The caller then allocates a mutable bitmap of getBitmapWidth x
 * getBitmapHeight in getBitmapConfig, calls readInto, and finally close. The File constructor only
 * stores a file for getFile and creates no socket.
 */
package com.obnomex.pdf.service;

import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Reads bitmaps rendered by PdfService through a local socket
 */

public class PdfServiceBitmapInputStream
{
    protected int requestId;
    protected int bitmapWidth;
    protected int bitmapHeight;
    protected Bitmap bitmap;
    protected String socketId;
    protected File file;

    protected LocalSocket socket;
    protected LocalSocketAddress address;
    protected DataInputStream input;
    protected DataOutputStream output;

    public PdfServiceBitmapInputStream(int requestId, String socketId)
    {
        this.requestId = requestId;
        this.socketId = socketId;

        this.address = new LocalSocketAddress(socketId);
        this.socket = new LocalSocket(LocalSocket.SOCKET_STREAM);
    }

    public PdfServiceBitmapInputStream(File file)
    {
        this.file = file;
    }

    /**
     * Fills buf with exactly maxRows rows, looping over short reads. End of stream stops the loop,
     * and any shortfall throws. Example: 25 rows of 4000 bytes need 100000 bytes; receiving only
     * 99000 counts 24 rows and throws.
     */
    private int readRows(final int bytesPerRow, final int maxRows, final ByteBuffer buf) throws IOException
    {
        int requestByes = maxRows * bytesPerRow, requestBytesReceived = 0;
        buf.clear();

        while(requestBytesReceived < requestByes)
        {
            int read = input.read(buf.array(), requestBytesReceived, requestByes - requestBytesReceived);

            if(read > 0)
                requestBytesReceived += read;
            else if(read < 0)
                break;
        }

        buf.limit(requestBytesReceived);
        buf.position(0);

        int rowsRead = requestBytesReceived / bytesPerRow;

        if(rowsRead != maxRows)
            throw new IOException("Integrity errors while reading Bitmap through stream");

        return rowsRead;
    }

    /**
     * Any failure is ignored, including the null socket left by the File constructor.
     */
    public void close()
    {
        try
        {
            socket.close();
        }
        catch (Throwable t)
        {
            // ignored
        }
    }

    public File getFile()
    {
        return file;
    }

    public Bitmap.Config getBitmapConfig()
    {
        // Matches the four bytes per pixel that writeBitmap sends and readInto expects.
        return Bitmap.Config.ARGB_8888;
    }

    public int getBitmapHeight()
    {
        return bitmapHeight;
    }

    public int getBitmapWidth()
    {
        return bitmapWidth;
    }

    /**
     * Copies rows in chunks of at most 100 KiB to the row where each chunk starts. Chunk sizes
     * need not match the writer's, because the socket delivers one continuous byte stream. The
     * bitmap must be mutable and at least bitmapWidth x bitmapHeight.
     */
    public void readInto(Bitmap bitmap) throws IOException
    {
        int     maxBuffer = 100 * 1024;
        int     bytesPerRow = 4 * bitmapWidth;
        int     rowsPerBuffer = (int)(bytesPerRow > maxBuffer ? 1 : (maxBuffer / bytesPerRow));
        int[]   px = new int[rowsPerBuffer * bitmapWidth];
        ByteBuffer buf = ByteBuffer.allocate(bytesPerRow * rowsPerBuffer);

        int pos = 0, rowsRemaining = bitmapHeight;

        while(rowsRemaining > 0)
        {
            int requestRows = Math.min(rowsRemaining, rowsPerBuffer);
            int rowsRead = readRows(bytesPerRow, requestRows, buf);

            if(requestRows == rowsRead)
            {
                pos = bitmapHeight - rowsRemaining;

                IntBuffer iBuf = buf.asIntBuffer();
                iBuf.get(px, 0, bitmapWidth * rowsRead);
                bitmap.setPixels(px, 0, bitmapWidth, 0, pos, bitmapWidth, rowsRead);
                rowsRemaining -= rowsRead;
            }
        }
    }

    /**
     * Makes up to 21 connection attempts and sleeps 50 ms after each one that throws, since the
     * server binds its socket in run, which may not have started yet. After the last try it
     * continues without a connection. It then sends requestId, reads past every header code and
     * its int, and requires the bitmap code followed by width and height; anything else throws
     * IOException. For an id the server does not know, the socket closes without data and readLong
     * fails at end of stream.
     */
    public void connect() throws Exception
    {
        int retries = 20;

        while(true)
        {
            try
            {
                socket.connect(address);
            }
            catch(Throwable t)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch(Throwable ex)
                { }
            }

            if(socket.isConnected() || retries-- <= 0)
                break;
        }

        socket.setSoTimeout(2 * 1000);
        socket.setReceiveBufferSize(100 * 1024);
        output = new DataOutputStream(socket.getOutputStream());
        input = new DataInputStream(socket.getInputStream());
        output.writeInt(requestId);

        long i = 0;

        // skip header codes, each followed by an int
        do
        {
            i = input.readLong();

            if(i == -9223372036854775708L)
                input.readInt();
        }
        while(i == -9223372036854775708L);

        if(i == -9223372036854775707L)
        {
            bitmapWidth = input.readInt();
            bitmapHeight = input.readInt();
        }
        else
            throw new IOException("Protocol error");
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("PdfServiceBitmapInputStream{");
        sb.append("mSocketId='").append(socketId).append('\'');
        sb.append(", mRequestId=").append(requestId);
        sb.append(", mBitmapWidth=").append(bitmapWidth);
        sb.append(", mBitmapHeight=").append(bitmapHeight);
        sb.append(", mBitmap=").append(bitmap == null ? "null" : bitmap.toString());
        sb.append('}');
        return sb.toString();
    }
}
