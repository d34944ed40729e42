/*
 * Wraps a connected socket as a byte stream: read() and write() move chunks through it, three
 * getters describe it, and close() or abandon() end it. The separate transport is used only by
 * abandon(), so a layered socket and the socket it runs on can be torn down together.
 */
package co.jalrizo.sessioncloud;

import androidx.annotation.Keep;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import kotlin.jvm.internal.DefaultConstructorMarker;

@Keep
public final class NorveLixStream {
   
   private final Socket transport;
   
   private final Socket socket;
   
   public NorveLixStream(Socket socket, Socket transport) {
      this.socket = socket;
      this.transport = transport;
   }
   
   /** A plain TCP stream: the socket is also the transport that abandon() resets. */
   public NorveLixStream(Socket socket) {
      this(socket, socket);
   }

   /**
    * A zero SO_LINGER makes the transport's close discard unsent data and reset the connection
    * rather than shut down gracefully; the nested finally blocks still close both sockets if an
    * earlier step throws.
    */
   public final void abandon() throws IOException {
      try {
         transport.setSoLinger(true, 0);
      } finally {
         try {
            transport.close();
         } finally {
            socket.close();
         }
      }
   }
   
   public final void close() throws IOException {
      socket.close();
   }
   
   public final String localAddress() {
      InetAddress inetAddress = socket.getLocalAddress();
      String hostAddress = inetAddress.getHostAddress();
      return hostAddress == null ? "" : hostAddress;
   }
   
   public final int localPort() {
      return socket.getLocalPort();
   }
   
   /**
    * Any non-SSL socket, or an SSL socket with no session or protocol, reports "TCP".
    */
   public final String negotiatedProtocol() {
      SSLSocket sslSocket = socket instanceof SSLSocket ? (SSLSocket) socket : null;
      if (sslSocket != null) {
         SSLSession session = sslSocket.getSession();
         if (session != null) {
            String protocol = session.getProtocol();
            if (protocol != null) return protocol;
         }
      }
      return "TCP";
   }
   
   // Returns null when nothing arrived before the timeout.
   public final byte[] read(int maxBytes, int timeoutMs) throws IOException {
      // A timeout of 0 would make Java block with no limit, so values below 1, such as 0 or -5,
      // become 1 ms.
      socket.setSoTimeout(timeoutMs < 1 ? 1 : timeoutMs);
      byte[] buffer = new byte[maxBytes];
      try {
         int bytesRead = socket.getInputStream().read(buffer);
         if (bytesRead < 0) throw new EOFException("SIP connection closed");
         // A full read returns the buffer as is; otherwise it is trimmed, e.g. 200 bytes read into
         // a 4096-byte buffer give a 200-byte copy.
         if (bytesRead == maxBytes) return buffer;
         return Arrays.copyOf(buffer, bytesRead);
      } catch (SocketTimeoutException e) {
         return null;
      }
   }
   
   public final void write(byte[] bytes) throws IOException {
      socket.getOutputStream().write(bytes);
      socket.getOutputStream().flush();
   }
   
   // When bit 2 of the mask is set, the transport defaults to the socket itself.
   public NorveLixStream(Socket socket, Socket transport, int defaultsMask, DefaultConstructorMarker marker) {
      // Mask 2 gives (socket, socket); mask 0 keeps the given transport.
      this(socket, (defaultsMask & 2) != 0 ? socket : transport);
   }
}
