/*
 * Performs HTTP Digest authentication (MD5, qop "auth") for an HttpURLConnection. tryAuth sends
 * the request and, on a 401, calls tryDigestAuthentication. That method builds the Authorization
 * value with createDigestHeader and resends the request on a fresh connection to the same URL with
 * the same method. createDigestHeader parses the WWW-Authenticate challenge with splitAuthFields,
 * makes a random cnonce, and hashes the credentials into hex with encode.
 */
package com.lanrania.urlconnectionauthenticate;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

public class DigestAuthUtil {
    private static final String CHARSET = "US-ASCII";
    private static final char[] HEXADECIMAL = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
        'f'};
    /**
     * Each createDigestHeader call replaces this value and reads it back within that same call.
     */
    private String cnonce;

    public DigestAuthUtil() {
    }
    
    /**
     * getResponseCode sends the request on the given connection. Any status other than 401 returns
     * that connection unchanged.
     */
    public HttpURLConnection tryAuth(HttpURLConnection conn, String username, String password) throws Exception {
    	// Authentication
        if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            conn = tryDigestAuthentication(conn, username, password);
                if (conn == null)
                	throw new Exception ("Input connection is null");
        }
        return conn;
    }

    /**
     * A new connection is opened because this one has already received its response. An exception
     * before openConnection yields null; an exception after it still returns the opened
     * connection.
     */
    public HttpURLConnection tryDigestAuthentication(HttpURLConnection input, String username, String password) {
        HttpURLConnection result = null;
        try {
            String header = createDigestHeader(input, username, password);
            System.out.println(header);
            result = (HttpURLConnection) input.getURL().openConnection();
            result.setRequestMethod(input.getRequestMethod());
            Log.d("AuthDemo", "header = " + header);
            result.addRequestProperty("Authorization", header);
            // Reading the response code sends the authorized request now, so the caller receives a
            // completed exchange.
            int responseCode = result.getResponseCode();
            System.out.println(responseCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private String createDigestHeader(HttpURLConnection input, String username, String password) throws Exception {
        String auth = input.getHeaderField("WWW-Authenticate");
        // Only challenges starting with "Digest " are handled, which is why substring(7) drops
        // that prefix. Any other challenge gives null.
        if ((auth != null) && auth.startsWith("Digest ")) {

            HashMap<String, String> authFields = splitAuthFields(auth.substring(7));
            StringBuilder sb = new StringBuilder(256);

            cnonce = createCnonce();
            // One digester serves all three hashes, since digest() resets it after each use.
            MessageDigest digester = createMessageDigest("MD5");

            sb.setLength(0);
            // HA1 is MD5 of "username:realm:password".
            sb.append(username).append(':').append(authFields.get("realm")).append(':').append(password);
            String hasha1 = encode(digester.digest(getBytes(sb.toString(), CHARSET)));
            // HA2 is MD5 of "method:uri", where getFile() gives the path plus any query, such as
            // "/info/getSettings?x=1". The same string is sent as uri below so the server can
            // recompute it.
            String hasha2 = encode(digester.digest(getBytes(input.getRequestMethod() + ":" + input.getURL().getFile(), CHARSET)));
            sb.setLength(0);
            // response is MD5 of "HA1:nonce:nc:cnonce:qop:HA2". The nc and qop values must match
            // those written into the header.
            sb.append(hasha1).append(':').append(authFields.get("nonce")).append(':').append("00000001").
                    append(':').append(cnonce).append(':').append("auth").append(':').append(hasha2);
            String digestValue = sb.toString();
            String digest = encode(digester.digest(getAsciiBytes(digestValue)));

            StringBuilder sbHeader = new StringBuilder(128);

            sbHeader.append("Digest ");
            sbHeader.append("username").append("=\"").append(username).append("\",");
            sbHeader.append("realm").append("=\"").append(authFields.get("realm")).append("\",");
            sbHeader.append("nonce").append("=\"").append(authFields.get("nonce")).append("\",");
            sbHeader.append("cnonce").append("=\"").append(cnonce).append("\",");
            // opaque is echoed back only when the challenge supplied it.
            if (authFields.get("opaque") != null)
                sbHeader.append("opaque").append("=\"").append(authFields.get("opaque")).append("\",");
            sbHeader.append("uri").append("=\"").append(input.getURL().getFile()).append("\",");
            sbHeader.append("qop").append('=').append("auth").append(",");
            sbHeader.append("nc").append('=').append("00000001").append(",");
            sbHeader.append("response").append("=\"").append(digest).append("\"");

            return sbHeader.toString();
        }

        return null;
    }

    private static MessageDigest createMessageDigest(String digAlg) throws Exception {
        try {
            return MessageDigest.getInstance(digAlg);
        } catch (Exception ex) {
            throw new Exception("Unsupported algorithm in HTTP Digest authentication: " + digAlg);
        }
    }

    /**
     * Splits at commas outside quotes. Every piece must contain '=', otherwise data[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private HashMap<String, String> splitAuthFields(String authString) {
        HashMap<String, String> fields = new HashMap<String, String>();
        // The lookahead splits at a comma only when an even number of quotes follow it, so the
        // comma is outside a quoted value. For example, realm="a,b", nonce="x" splits into two
        // pieces.
        String[] valuePair = authString.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        for (int index = 0; index < valuePair.length; index++) {
            // split only at the first '=' so values such as base64 nonces keep their padding
            String[] data = valuePair[index].split("=", 2);
            // Keys are trimmed and every quote is stripped from values. A repeated key keeps its
            // last value.
            fields.put(data[0].trim(), data[1].trim().replaceAll("\"", ""));
        }
        return fields;
    }

    private String encode(byte[] binaryData) {
        int n = binaryData.length;
        char[] buffer = new char[n * 2];
        for (int i = 0; i < n; i++) {
            // Masking before the shift stops sign extension. For example, byte 0xAF (-81) gives
            // high 0xa and low 0xf, which yields "af".
            int low = (binaryData[i] & 0x0f);
            int high = ((binaryData[i] & 0xf0) >> 4);
            buffer[i * 2] = HEXADECIMAL[high];
            buffer[(i * 2) + 1] = HEXADECIMAL[low];
        }
        return new String(buffer);
    }

    public static byte[] getAsciiBytes(String data) {
        return data.getBytes(Charset.forName(CHARSET));
    }

    public static byte[] getBytes(String data, String charset) throws UnsupportedEncodingException {
        return data.getBytes(charset);
    }

    private String createCnonce() {
        SecureRandom rnd = new SecureRandom();
        // 8 random bytes encode to a 16-character hex cnonce.
        byte[] tmp = new byte[8];
        rnd.nextBytes(tmp);
        return encode(tmp);
    }
    
    public static void main(String[] args) {
    	StringBuffer sb = new StringBuffer();
		try{
		// The first argument, when given, replaces the default URL.
		URL url = new URL(args.length > 0 ? args[0] : "http://203.0.113.10:8080/info/getSettings");
		
		//Open a connection!
	   //using the DigestAuth Class
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestMethod("GET");
		// The method must be set before tryAuth, because the retry copies it from this connection.
		connection = new DigestAuthUtil().tryAuth(connection, "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");

		// Reads the body of whichever connection tryAuth returned, either the original or the
		// authorized retry.
		BufferedReader in=new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    String s="";
	    while((s=in.readLine())!=null){
	      sb.append(s);
	    }
		System.out.println(sb.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
