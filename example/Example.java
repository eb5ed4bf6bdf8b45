import com.ibm.hod5sslight.PKI;
import com.ibm.hod5sslight.SSLCert;
import com.ibm.hod5sslight.SSLContext;
import com.ibm.hod5sslight.SSLServerSocket;
import com.ibm.hod5sslight.SSLSocket;
import com.ibm.hod5sslight.SSLToken;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;

/**
 * A server and a client on loopback: a key pair and a self-signed certificate made with PKI, kept in
 * the server's token and trusted by the client's; one line goes to the server and comes back.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    /* the server's key pair and its self-signed certificate, valid for a day */
    SSLToken serverToken= new SSLToken();
    SSLCert key= serverToken.generateKeyPair(SSLCert.RSA, 2048, null, "server");
    Date now= new Date();
    // 86400000 ms is 24 × 60 × 60 × 1000, so the certificate is valid from now until the same time
    // tomorrow.
    Date[] validity= {now, new Date(now.getTime() + 86400000L)};
    SSLCert cert= serverToken.add(PKI.x509Cert(key, null, PKI.x500Name("CN=localhost,O=Example"), null, validity, null, "server"), "server");
    SSLContext serverContext= new SSLContext();
    serverContext.importToken(serverToken);

    /* the client trusts that certificate */
    SSLToken clientToken= new SSLToken();
    // The client gets a new SSLCert made from the encoding of the certificate, not the server's
    // object, and marks it CA so that it can accept the server's certificate.
    clientToken.setFlags(clientToken.add(new SSLCert(cert.encode(), null), "server"), SSLToken.CA);
    SSLContext clientContext= new SSLContext();
    clientContext.importToken(clientToken);

    // Port 0 lets the system pick a free port; the client learns it from getLocalPort.
    try (SSLServerSocket server= new SSLServerSocket(0, serverContext, null))
    {
      /* the server answers one line with the same line */
      Thread echo= new Thread(() -> {
        try (Socket s= server.accept())
        {
          BufferedReader in= new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
          PrintWriter out= new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), "UTF-8"), true);
          out.println(in.readLine());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      });
      // The thread has to be running before the client connects, because the client then blocks
      // waiting for the echoed line.
      echo.start();

      try (SSLSocket client= new SSLSocket("127.0.0.1", server.getLocalPort(), clientContext, SSLSocket.CLIENT, null))
      {
        // Auto-flush sends the line on println; without it the line would stay buffered while the
        // client waits in readLine, and neither side would go on.
        PrintWriter out= new PrintWriter(new java.io.OutputStreamWriter(client.getOutputStream(), "UTF-8"), true);
        BufferedReader in= new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        out.println("Hello over TLS");
        System.out.println("received:     " + in.readLine());
        System.out.println("cipher suite: " + client.getCipherSuite());
        System.out.println("server:       " + client.getPeerCertificate().subjectName());
      }
      // This waits for the echo thread to finish before the try block closes the server socket.
      echo.join();
    }
  }
}
