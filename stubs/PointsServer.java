/*
 * Stand-in for the tracking server, JDK only: POST /points on 127.0.0.1 answers 401 without
 * "authorization: Bearer TOKEN"; else it stores and prints each point not stored before (known by
 * its ts) and answers 200, or 409 when all were. Run: java stubs/PointsServer.java PORT TOKEN
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.regex.*;

public class PointsServer {
    public static void main(String[] a) throws Exception {
        Set<String> seen = new HashSet<>();
        Pattern point = Pattern.compile("\\{[^{}]*\"ts\":(-?\\d+)[^{}]*\\}");
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/points", x -> {
            int code = 401;
            if (("Bearer " + a[1]).equals(x.getRequestHeaders().getFirst("authorization"))) {
                code = 409;
                Matcher m = point.matcher(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
                while (m.find()) if (seen.add(m.group(1))) { System.out.println(m.group()); code = 200; }
            }
            x.sendResponseHeaders(code, -1); x.close();
        });
        s.start();
    }
}
