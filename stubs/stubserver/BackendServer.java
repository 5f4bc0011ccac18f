// Stand-in for the app's backend servers: the portal's ASMX service (portal.example/Services/
// AppService.asmx), its update XML, apk and message pictures, the lock codes of keys.example and the
// push alias service of jpush.example. One small HTTP server on 127.0.0.1:80 answering as the app's
// callers cut and parse the replies; its state starts from stubs/backend.json and changes as the app
// uses it. SMS it "sends" go to its log.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

	private static final String ASMX = "/Services/AppService.asmx/";
	private static final String[] ROOM_FIELDS = { "ID", "Name", "CommunityID", "CommunityName", "AllRoomNo", "AppPass", "User_img" };
	private static final String[] MODEL_FIELDS = { "CommunityCode", "OpenID", "IsAuth", "ParentID" };
	private static BackendServer instance;

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final List<String> log = new ArrayList<String>();
	private final Map<String, String> sms = new HashMap<String, String>();
	private final Random random = new Random();
	private JsonArray owners, codeKeys;
	private String version;

	/** 启动一次（每个JVM），返回实例 */
	public static synchronized BackendServer start() {
		if (instance == null) {
			try {
				BackendServer server = new BackendServer();
				server.reset();
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				http.createContext("/", server::handle);
				http.start();
				instance = server;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	public static void main(String[] args) {
		start();
		System.out.println("BackendServer on 127.0.0.1:80");
	}

	/** 回到 stubs/backend.json 的初始数据，清空日志 */
	public synchronized void reset() {
		try {
			JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend.json"))).getAsJsonObject();
			owners = data.getAsJsonArray("owners");
			codeKeys = data.getAsJsonArray("codeKeys");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		log.clear();
		sms.clear();
		version = "1.0";
	}

	public synchronized List<String> log() {
		return new ArrayList<String>(log);
	}

	public synchronized String smsCode(String phone) {
		return sms.get(phone);
	}

	public synchronized void setVersion(String v) {
		version = v;
	}

	private void log(String line) {
		log.add(line);
		System.out.println(line);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = form(ex.getRequestURI().getRawQuery());
		p.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
		log(ex.getRequestMethod() + " " + path);
		if (path.startsWith(ASMX)) {
			Object reply = asmx(path.substring(ASMX.length()), p);
			if (reply != null) {
				send(ex, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
						+ gson.toJson(reply) + "</string>");
				return;
			}
		} else if (path.equals("/UserApp/GetCodeKeys")) {
			JsonArray data = new JsonArray();
			List<String> ids = Arrays.asList(p.get("codeIds").split(","));
			for (JsonElement e : codeKeys) {
				if (ids.contains(e.getAsJsonObject().get("Id").getAsString())) {
					data.add(e);
				}
			}
			send(ex, "application/json; charset=utf-8", gson.toJson(map("Result", true, "Data", data)));
			return;
		} else if (path.equals("/api/JPushManage/UpdateDeviceAlias")) {
			log("ALIAS " + p.get("RegistrationId") + " -> " + p.get("PhoneNumber"));
			send(ex, "application/json; charset=utf-8", gson.toJson(map("Result", true, "Msg", "绑定成功")));
			return;
		} else if (path.equals("/update.xml")) {
			send(ex, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update><version>" + version
					+ "</version><description>修复已知问题</description><apkurl>http://portal.example/ykwy.apk</apkurl></update>");
			return;
		} else if (path.equals("/ykwy.apk")) {
			// Every apk download is 4096 zero bytes, not a zip archive as a real apk is, so no
			// installer could open it.
			send(ex, "application/vnd.android.package-archive", new byte[4096]);
			return;
		} else if (path.startsWith("/img/") && path.endsWith(".png")) {
			// 纯色小图
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			// The name after /img/ is never read, so every picture the app asks for is this same
			// image.
			for (int i = 0; i < 256; i++) {
				image.setRGB(i % 16, i / 16, 0xCC6633);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(ex, "image/png", png.toByteArray());
			return;
		}
		ex.sendResponseHeaders(404, -1);
		ex.close();
	}

	private Object asmx(String method, Map<String, String> p) {
		switch (method) {
		case "GetOwnerByPhone": {
			JsonArray list = new JsonArray();
			for (JsonElement e : owners) {
				if (e.getAsJsonObject().get("Phone").getAsString().equals(p.get("phone"))) {
					list.add(pick(e.getAsJsonObject(), ROOM_FIELDS));
				}
			}
			return list.size() > 0 ? map("Code", "1", "Msg", "查询成功", "List", list) : map("Code", "0", "Msg", "无此账号信息", "List", list);
		}
		case "SmsSend": {
			String code = String.format("%06d", random.nextInt(1000000));
			sms.put(p.get("Phone"), code);
			log("SMS to " + p.get("Phone") + ": code " + code);
			return map("Code", "1", "Msg", "发送成功");
		}
		case "PhoneVerification":
			return p.get("yzm") != null && p.get("yzm").equals(sms.get(p.get("Phone"))) ? map("Status", "True", "Msg", "验证成功")
					: map("Status", "False", "Msg", "验证码错误");
		case "Authentication": {
			JsonObject o = owner(p.get("OwnerID"));
			if (o == null || p.get("Yzm") == null || !p.get("Yzm").equals(sms.get(p.get("Phone")))) {
				return map("Code", 0, "Msg", "验证码错误");
			}
			o.addProperty("AppPass", p.get("Pass"));
			return map("Code", 1, "Msg", "认证成功");
		}
		case "Login": {
			JsonObject o = owner(p.get("OwnerID"));
			if (o == null || !o.get("Phone").getAsString().equals(p.get("Phone")) || o.get("AppPass").getAsString().isEmpty()
					|| !o.get("AppPass").getAsString().equals(p.get("Pass"))) {
				return map("Code", "0", "Msg", "密码错误", "Model", new JsonArray());
			}
			JsonArray model = new JsonArray();
			model.add(pick(o, MODEL_FIELDS));
			return map("Code", "1", "Msg", "登录成功", "Model", model);
		}
		case "GetKeysByOwnerId": {
			JsonObject o = owner(p.get("ownerId"));
			if (o == null) {
				return map("Code", "1", "Msg", "该业主不存在");
			}
			JsonArray keys = o.getAsJsonArray("Keys");
			return keys.size() == 0 ? map("Code", "2", "Msg", "未拥有钥匙") : map("Code", "3", "Msg", "成功", "Keys", keys);
		}
		case "HeadImgUpdate": {
			JsonObject o = owner(p.get("userID"));
			if (o == null) {
				return map("code", 1, "msg", "用户不存在");
			}
			o.addProperty("User_img", p.get("img"));
			o.addProperty("Name", p.get("nickName"));
			return map("code", 2, "msg", "修改成功");
		}
		case "AppPassChange": {
			JsonObject o = owner(p.get("userID"));
			if (o == null) {
				return map("msg", "用户不存在");
			}
			o.addProperty("AppPass", p.get("password"));
			return map("msg", "密码修改成功");
		}
		default:
			return null;
		}
	}

	private JsonObject owner(String id) {
		for (JsonElement e : owners) {
			if (e.getAsJsonObject().get("ID").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject pick(JsonObject o, String[] fields) {
		JsonObject r = new JsonObject();
		for (String f : fields) {
			r.add(f, o.get(f));
		}
		return r;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
				}
			}
		}
		return m;
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		send(ex, type, body.getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
