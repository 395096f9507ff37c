// Stand-in for the device whose settings page DigestAuthUtil.main fetches: a Jetty server on loopback
// that guards /info/ with HTTP Digest authentication (checked by Jetty's DigestAuthenticator) and
// answers with a settings file's content. An answer whose uri is not the request target gets 400.
// Other paths are not guarded.
// Usage: DeviceServer <port> <username> <password> <settings file>
package device;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.security.Password;

public class DeviceServer {
    /** Starts the device on the loopback address; port 0 takes a free port. Stop it with Server.stop(). */
    public static Server start(int port, String username, String password, Path settingsFile) throws Exception {
        byte[] settings = Files.readAllBytes(settingsFile);
        UserStore users = new UserStore();
        users.addUser(username, new Password(password), new String[] {"user"});
        HashLoginService loginService = new HashLoginService("device");
        loginService.setUserStore(users);

        SecurityHandler.PathMapped security = new SecurityHandler.PathMapped();
        security.setLoginService(loginService);
        security.setAuthenticator(new DigestAuthenticator());
        security.put("/info/*", Constraint.ANY_USER);
        security.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                response.write(true, ByteBuffer.wrap(settings), callback);
                return true;
            }
        });

        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.setHandler(new Handler.Wrapper(security) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                String answer = request.getHeaders().get(HttpHeader.AUTHORIZATION);
                if (answer != null && !answer.contains("uri=\"" + request.getHttpURI().getPathQuery() + "\"")) {
                    Response.writeError(request, response, callback, 400);
                    return true;
                }
                return super.handle(request, response, callback);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3])).join();
    }
}
