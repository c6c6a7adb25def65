/*
 * Stand-in for the quiz game's server (a game server, which can't be had here). One loopback port
 * serves both halves: the HTTP endpoints (page.php/?method=..., saveOfflineGameResult.php/,
 * submitFinalResult.php/, and the uploaded profile pictures) and the socket.io match server. The
 * app reaches it when the system property "wits.server" names it (http://127.0.0.1:PORT).
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=gameserver.GameServer -Dexec.args=8080
 */
package gameserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

public class GameServer {
    private final SocketIOServer server;
    private final MatchMaker matchMaker;
    private final int port;
    public final GameState state;

    public GameServer(int port) {
        this.port = port;
        state = new GameState("http://127.0.0.1:" + port);
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setMaxHttpContentLength(10 * 1024 * 1024);
        // A client that is busy starting up may be slow to send its first data.
        config.setFirstDataTimeout(60000);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "gameApi", new HttpApi());
            }
        });
        matchMaker = new MatchMaker(server, state);
    }

    /** Starts a server on a free loopback port. */
    public static GameServer startOnFreePort() throws Exception {
        int free;
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress("127.0.0.1", 0));
            free = socket.getLocalPort();
        }
        GameServer gameServer = new GameServer(free);
        gameServer.server.start();
        return gameServer;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        server.stop();
        matchMaker.stop();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new GameServer(port).server.start();
        System.out.println("Game server stand-in on http://127.0.0.1:" + port);
    }

    /** The HTTP endpoints; socket.io's own requests pass on. */
    @ChannelHandler.Sharable
    private class HttpApi extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            try {
                QueryStringDecoder query = new QueryStringDecoder(request.uri());
                if (query.path().startsWith("/uploads/")) {
                    byte[] image = state.upload(query.path().substring("/uploads/".length()));
                    respond(ctx, image == null ? HttpResponseStatus.NOT_FOUND : HttpResponseStatus.OK,
                            image == null ? new byte[0] : image, "image/jpeg");
                    return;
                }
                Map<String, String> params = new HashMap<>();
                for (Map.Entry<String, List<String>> e : query.parameters().entrySet()) {
                    params.put(e.getKey(), e.getValue().get(0));
                }
                // a password counts only in the form body, never in the URL that logs keep
                params.remove("password");
                byte[] file = null;
                String body = request.content().toString(StandardCharsets.UTF_8);
                String contentType = request.headers().get(HttpHeaderNames.CONTENT_TYPE, "");
                if (request.method() == HttpMethod.POST && (contentType.startsWith("multipart/") || contentType.startsWith("application/x-www-form-urlencoded"))) {
                    HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(request);
                    try {
                        for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
                            if (data instanceof FileUpload) file = ((FileUpload) data).get();
                            else if (data instanceof Attribute) params.put(data.getName(), ((Attribute) data).getValue());
                        }
                    } finally {
                        decoder.destroy();
                    }
                }
                String path = query.path().replaceAll("/+$", "");
                JsonObject reply;
                if (path.endsWith("saveOfflineGameResult.php")) {
                    reply = state.saveOfflineGameResult(JsonParser.parseString(body).getAsJsonObject());
                } else if (path.endsWith("submitFinalResult.php")) {
                    reply = state.submitFinalResult(JsonParser.parseString(body).getAsJsonObject());
                } else if (path.endsWith("page.php") && contentType.startsWith("application/json")) {
                    reply = state.call(JsonParser.parseString(body).getAsJsonObject());
                } else if (path.endsWith("page.php")) {
                    reply = state.call(params, file);
                } else {
                    respond(ctx, HttpResponseStatus.NOT_FOUND, new byte[0], "text/plain");
                    return;
                }
                respond(ctx, HttpResponseStatus.OK, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (RuntimeException e) {
                e.printStackTrace();
                respond(ctx, HttpResponseStatus.BAD_REQUEST, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            } finally {
                request.release();
            }
        }

        private void respond(ChannelHandlerContext ctx, HttpResponseStatus status, byte[] body, String type) {
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
            // the connection closes after each answer, and the answer says so
            response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }
}
