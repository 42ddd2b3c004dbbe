package stubs.web;

import static stubs.web.WebService.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The web service's paths, one handler each (hosts do not matter: every host is this service). */
final class Routes {
	static final Map<String, H> T = new HashMap<String, H>();
	private static final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private static final Integer OPEN = 0, PAID = 1;

	static {
		// ---- start: countries, latest version ----
		T.put("openserprice", r -> ok(arr("countries")));
		T.put("androidappversion", r -> {
			JsonObject v = data.getAsJsonObject("version");
			return ok(J("version", str(v, "version"), "url", "https://www.service.example/download/" + str(v, "file")));
		});

		// ---- accounts ----
		H login = r -> {
			boolean mail = r.path.equals("emaillogin");
			User u = byAccount(r.s(mail ? "email" : "name"));
			if (u == null || (mail && !u.email.equalsIgnoreCase(r.s("email"))) || !u.pwd.equalsIgnoreCase(r.s("passwd"))) {
				return err("用户名不存在或是密码错误");
			}
			sessions.put(r.sid, u);
			return ok(userData(u));
		};
		T.put("login", login);
		T.put("emaillogin", login);
		T.put("sendsms", r -> ok(r.s("mobile").isEmpty() || byAccount(r.s("mobile")) != null ? 0 : sent(r.s("mobile"))));
		T.put("sendvoice", r -> ok(r.s("mobile").isEmpty() ? 0 : sent(r.s("mobile"))));
		T.put("sendsms0", r -> ok(byAccount(r.s("mobile")) == null ? 0 : sent(r.s("mobile"))));
		T.put("sendemail", r -> {
			if (!r.s("email").contains("@")) {
				return err("邮箱格式不正确");
			}
			if (byAccount(r.s("email")) != null) {
				return err("该邮箱已被注册");
			}
			newCode(r.s("email"));
			return ok("ok");
		});
		H register = r -> {
			boolean mail = r.path.equals("emailreg");
			String acc = r.s(mail ? "email" : "mobile");
			if (acc.isEmpty() || byAccount(acc) != null) {
				return err("该账号已被注册");
			}
			if (!r.s("valicode").equals(codes.get(acc))) {
				return ok("sms_verify_error");
			}
			codes.remove(acc);
			User u = new User();
			if (mail) {
				u.email = acc;
			} else {
				u.phone = acc;
				u.contact = acc;
			}
			u.pwd = r.s("pwd");
			users.add(u);
			return ok("ok");
		};
		T.put("mobilereg", register);
		T.put("emailreg", register);
		T.put("forgotpwd", r -> {
			User u = byAccount(r.s("email"));
			if (u == null || !u.email.equalsIgnoreCase(r.s("email"))) {
				return err(304);
			}
			Long last = mailSent.get(u.email);
			long now = System.currentTimeMillis();
			if (last != null && now - last < 30 * 60000L) {
				return err(403);
			}
			mailSent.put(u.email, now);
			newCode(r.s("email"));
			return ok("ok");
		});
		T.put("forgotpwd2modify", r -> {
			User u = byAccount(r.s("phone"));
			if (u == null || !r.s("code").equals(codes.get(r.s("phone")))) {
				return err("验证码错误");
			}
			codes.remove(r.s("phone"));
			u.pwd = r.s("pwd");
			return ok("ok");
		});
		T.put("app/logout", r -> {
			sessions.put(r.sid, null);
			return ok("ok");
		});
		T.put("app/getuserstatus", r -> ok(userData(r.user)));
		T.put("app/appuserinfo", r -> {
			User u = r.user;
			return ok(J("id", u.id, "account", u.email.isEmpty() ? u.phone : u.email, "name_before", u.nameBefore,
					"name_after", u.nameAfter, "sex", u.sex, "contact", u.contact, "addr", u.addr, "selfCode", u.selfCode));
		});
		T.put("app/appuserupd", r -> {
			User u = r.user;
			Map<String, String> p = r.p;
			u.pwd = p.containsKey("pwd") ? r.s("pwd") : u.pwd;
			u.addr = p.containsKey("addr") ? r.s("addr") : u.addr;
			u.selfCode = p.containsKey("selfCode") ? r.s("selfCode") : u.selfCode;
			u.contact = p.containsKey("phone") ? r.s("phone") : u.contact;
			u.nameBefore = p.containsKey("nameBefore") ? r.s("nameBefore") : u.nameBefore;
			u.nameAfter = p.containsKey("nameAfter") ? r.s("nameAfter") : u.nameAfter;
			u.sex = p.containsKey("xb") ? r.i("xb") : u.sex;
			return ok("ok");
		});
		T.put("app/updateuserbindseq", r -> {
			String seq = r.s("seq");
			User owner = bySeq(seq);
			if (!seq.matches("[0-9A-Za-z]{12}")) {
				return ok(J("code", 404, "str", "设备序列号无效"));
			}
			if (owner != null) {
				return ok(owner == r.user ? J("code", 304, "str", "该设备已绑定") : J("code", 404, "str", "该设备已被其他用户绑定"));
			}
			r.user.seq = seq;
			return ok(J("code", 200, "str", "绑定成功"));
		});
		T.put("app/updateuserunbindseq", r -> {
			if (r.user.seq.isEmpty()) {
				return ok(J("code", 404, "str", "您还没有绑定设备"));
			}
			r.user.seq = "";
			return ok(J("code", 200, "str", "解除绑定成功"));
		});
		T.put("app/donation/data", r -> {
			User to = bySeq(r.s("seq"));
			long mb = r.i("num") * 100L;
			if (mb <= 0) {
				return err("请输入赠送数量");
			}
			if (to == null || to == r.user) {
				return err(to == null ? "该设备未绑定用户" : "不能赠送给自己的设备");
			}
			if (remaining(r.user) < mb * MB) {
				return err("可用流量不足");
			}
			consume(r.user, mb * MB);
			addPack(to, "获赠流量", mb, 30);
			return ok("赠送成功，已赠送" + mb + "M");
		});

		// ---- SIM boxes and numbers ----
		T.put("app/userbindsimbox", r -> {
			JsonObject b = find("simboxes", "seq", r.s("seq"));
			if (b == null) {
				return ok(err("卡盒不存在"));
			}
			for (User u : users) {
				if (byKey(u.boxes, "seq", r.s("seq")) != null) {
					return ok(err("该卡盒已被绑定"));
				}
			}
			List<Map<String, Object>> cards = new ArrayList<Map<String, Object>>();
			for (JsonElement e : b.getAsJsonArray("cards")) {
				cards.add(J("id", ++ids, "flag", 1, "phone", str(e.getAsJsonObject(), "phone"), "imsi", str(e.getAsJsonObject(), "imsi")));
			}
			r.user.boxes.add(J("id", ++ids, "seq", str(b, "seq"), "time", System.currentTimeMillis(), "phone", r.s("phone"),
					"flag", 1, "cards", cards));
			return ok(ok("绑定成功"));
		});
		T.put("app/userbindsimboxlist0", r -> r.user.boxes.isEmpty() ? J("code", 404, "message", "没有绑定卡盒") : ok(r.user.boxes));
		T.put("app/userupdateboxorderflag", r -> {
			Map<String, Object> b = byKey(r.user.boxes, "id", r.s("id"));
			if (b == null) {
				return ok(J("code", 304, "message", "卡盒不存在"));
			}
			b.put("flag", r.i("flag"));
			return ok(ok("修改成功"));
		});
		T.put("app/userunbindsimbox", r -> ok(r.user.boxes.remove(byKey(r.user.boxes, "id", r.s("id"))) ? ok("解绑成功") : err("卡盒不存在")));
		T.put("app/orderbindsimboxphone", r -> {
			Map<String, Object> c = card(r.user, r.s("id"));
			if (c == null) {
				return err("SIM卡不存在");
			}
			boolean enable = PAID.equals(c.get("flag")); // 1: not in service yet
			c.put("flag", enable ? 0 : 1);
			return ok(enable ? "启用成功" : "停用成功");
		});
		T.put("app/changebindsimboxphone", r -> {
			Map<String, Object> c = card(r.user, r.s("id"));
			if (c == null) {
				return J("code", 404, "message", "SIM卡不存在");
			}
			c.put("phone", r.s("phone"));
			return ok("修改成功");
		});
		T.put("app/findphones", r -> {
			List<Map<String, Object>> box = new ArrayList<Map<String, Object>>(), normal = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> b : r.user.boxes) {
				for (Map<String, Object> c : cards(b)) {
					box.add(J("imsi", c.get("imsi"), "phone", c.get("phone")));
				}
			}
			for (JsonElement e : arr("numbers")) {
				JsonObject n = e.getAsJsonObject();
				if (str(n, "ops").equals(r.s("opsCode")) && !taken(str(n, "imsi"), r.l("begin"), r.l("end"), null)) {
					normal.add(J("imsi", str(n, "imsi"), "phone", str(n, "phone")));
				}
			}
			return ok(J("tag", 1, "result", J("box", box, "normal", normal)));
		});

		// ---- reservations of a number (yuding) ----
		H yuding = r -> {
			boolean upd = r.path.endsWith("upd");
			Map<String, Object> y = upd ? byKey(r.user.yuding, "id", r.s("id")) : J("id", ++ids);
			String imsi = r.s("imsi3g").equals("null") ? "" : r.s("imsi3g");
			if (y == null || r.l("end") <= r.l("begin")) {
				return err(y == null ? "预定不存在" : "结束时间要晚于开始时间");
			}
			if (!imsi.isEmpty() && taken(imsi, r.l("begin"), r.l("end"), y.get("id"))) {
				return err("该号码在此时间段已被预定");
			}
			y.putAll(J("ops_code", r.s("habitId"), "begin", r.l("begin"), "end", r.l("end"), "imsi", imsi,
					"phoneNum", phoneOf(r.user, imsi), "phone", r.i("phone"), "data", r.i("data"), "note", r.s("note")));
			if (!upd) {
				r.user.yuding.add(0, y);
			}
			return ok("ok");
		};
		T.put("app/yuding", yuding);
		T.put("app/yuding/upd", yuding);
		T.put("app/yuding/del", r -> r.user.yuding.remove(byKey(r.user.yuding, "id", r.s("id"))) ? ok("ok") : err("预定不存在"));
		T.put("app/listorder", r -> ok(page(r.user.yuding, r.i("page"))));

		// ---- service bookings (preorders) by day ----
		H save = r -> {
			Matcher mt = Pattern.compile("id(\\w+):\\[([^\\]]*)\\]").matcher(r.s("str"));
			JsonObject c = mt.find() ? find("countries", "id", mt.group(1)) : null;
			if (c == null) {
				return ok(J("code", 404, "detail", J("str", "没有该地区的服务")));
			}
			List<Long> days = new ArrayList<Long>();
			for (String d : mt.group(2).split(",")) {
				if (d.trim().matches("\\d+")) {
					days.add(r.l("begin") + Integer.parseInt(d.trim()) * DAY);
				}
			}
			Map<String, Object> p = r.i("id") == 0 ? J("id", ++ids) : byKey(r.user.preorders, "id", r.s("id"));
			if (days.isEmpty() || p == null) {
				return ok(J("code", 404, "detail", J("str", p == null ? "预定不存在" : "请选择预约的时间点")));
			}
			if (PAID.equals(p.get("flag"))) {
				refund(r.user, p); // a paid booking that changes is refunded and paid again
			} else if (!r.user.preorders.contains(p)) {
				r.user.preorders.add(0, p);
			}
			days.sort(null);
			StringBuilder ds = new StringBuilder(), offsets = new StringBuilder(); // days kept as "00,02": from begin
			for (Long d : days) {
				ds.append(ds.length() == 0 ? "" : ",").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(d)));
				offsets.append(offsets.length() == 0 ? "" : ",").append(String.format("%02d", (d - days.get(0)) / DAY));
			}
			BigDecimal money = new BigDecimal(str(c, "price")).multiply(BigDecimal.valueOf(days.size()));
			p.putAll(J("ops", str(c, "id"), "date", System.currentTimeMillis(), "begin", days.get(0),
					"end", days.get(days.size() - 1) + DAY - 1, "days", offsets.toString(), "num", m(money), "flag", 0));
			return ok(J("code", 200, "id", "" + p.get("id"), "money", m(money), "detail", J("str",
					str(c, "zh_name") + " " + days.size() + "天: " + ds, "id", r.user.money.compareTo(money) >= 0 ? 0 : p.get("id"))));
		};
		T.put("app/savepreorder", save);
		T.put("app/savepreorder2", r -> {
			Map<String, Object> p = byKey(r.user.preorders, "id", r.s("id"));
			if (p == null || !OPEN.equals(p.get("flag"))) {
				return ok(J("code", 404, "detail", p == null ? "预定不存在" : "该预定已支付"));
			}
			Map<String, Object> o = null;
			for (Map<String, Object> x : orders) {
				o = o == null && "preorder".equals(x.get("kind")) && OPEN.equals(x.get("flag")) && p.get("id").equals(x.get("ref")) ? x : o;
			}
			o = o != null ? o : order(r.user, "preorder", "服务预定", new BigDecimal((String) p.get("num")), "ref", p.get("id"));
			if (!r.s("type").isEmpty()) {
				return ok(J("code", 200, "detail", payInfo(o, r.i("type"), r.s("coin"), false)));
			}
			return payFromBalance(r.user, o) ? ok(J("code", 200, "detail", "预定成功")) : ok(J("code", 404, "detail", "余额不足，请先充值"));
		});
		T.put("app/querypreorder", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			long now = System.currentTimeMillis();
			for (Map<String, Object> p : r.user.preorders) {
				int st = p.get("flag").equals(2) || (Long) p.get("end") < now ? 2 : (Long) p.get("begin") > now ? 0 : 1;
				if (st == r.i("type")) {
					l.add(p);
				}
			}
			return ok(page(l, r.i("page")));
		});
		T.put("app/preorderbackmoney", r -> {
			Map<String, Object> p = byKey(r.user.preorders, "id", r.s("id"));
			if (p == null || p.get("flag").equals(2)) {
				return err(p == null ? "预定不存在" : "该预定已退订");
			}
			if (PAID.equals(p.get("flag"))) {
				refund(r.user, p);
			} else {
				r.user.preorders.remove(p);
			}
			return ok("ok");
		});

		// ---- shop, orders, addresses ----
		T.put("productslist", r -> ok(arr("products")));
		T.put("productslistgroup", r -> ok(arr("products")));
		T.put("productdetail", r -> product(r.i("productId")) == null ? err("商品不存在") : ok(product(r.i("productId"))));
		T.put("appgoodsimages", r -> product(r.i("productId")) == null ? err("商品不存在") : ok(product(r.i("productId")).get("images")));
		T.put("rotation", r -> ok(arr("banners")));
		T.put("approtationimages", r -> ok(arr("banners")));
		T.put("app/userbuymallbyid", r -> {
			JsonObject p = product(r.i("id"));
			int num = Math.max(1, r.i("num"));
			if (p == null) {
				return err("商品不存在");
			}
			Map<String, Object> o = order(r.user, "product", str(p, "title"), new BigDecimal(str(p, "money")).multiply(BigDecimal.valueOf(num)),
					"model", str(p, "model"), "pic", str(p, "pic"), "num", num, "ref", r.i("id"), "address", defaultAddr(r.user));
			return ok(payInfo(o, r.i("type"), r.s("coin"), true));
		});
		T.put("app/userproductorderlist", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> o : orders) {
				if ("product".equals(o.get("kind")) && o.get("uid").equals(r.user.id) && o.get("flag").equals(r.i("flag") == 1 ? OPEN : PAID)) {
					l.add(o);
				}
			}
			return ok(page(l, r.i("page")));
		});
		T.put("app/userproductordercancel", r -> {
			Map<String, Object> o = myOpenOrder(r.user, r.s("id"));
			if (o == null) {
				return err("订单不能取消");
			}
			o.put("flag", 2);
			return ok(200);
		});
		T.put("app/userproductorderrepay", r -> myOpenOrder(r.user, r.s("id")) == null ? err("订单不存在或已支付")
				: ok(payInfo(myOpenOrder(r.user, r.s("id")), 0, "", true)));
		T.put("app/usermalladdr", r -> ok(defaultAddr(r.user) == null ? err(404) : ok(defaultAddr(r.user))));
		T.put("app/usergetallmalladdr", r -> ok(r.user.addrs));
		T.put("app/userupdatemalladdr", r -> {
			boolean add = r.i("itemid") == 0;
			Map<String, Object> a = add ? J("id", ++ids, "name", "", "phone", "", "state", "", "city", "", "street", "", "zipcode", "", "is_default", 0)
					: byKey(r.user.addrs, "id", r.s("itemid"));
			if (a == null) {
				return err("地址不存在");
			}
			String[] keys = {"username", "name", "phonenumber", "phone", "state", "state", "city", "city", "address1", "street", "zipcode", "zipcode"};
			for (int i = 0; i < keys.length; i += 2) {
				if (r.p.containsKey(keys[i])) {
					a.put(keys[i + 1], r.s(keys[i]));
				}
			}
			if (add) {
				r.user.addrs.add(a);
			}
			if (r.s("defaultaddress").equals("1") || defaultAddr(r.user) == null) {
				for (Map<String, Object> x : r.user.addrs) {
					x.put("is_default", x == a ? 1 : 0);
				}
			}
			return ok(200);
		});
		T.put("app/userdeletemalladdr", r -> {
			if (!r.user.addrs.remove(byKey(r.user.addrs, "id", r.s("itemid")))) {
				return err("地址不存在");
			}
			if (defaultAddr(r.user) == null && !r.user.addrs.isEmpty()) {
				r.user.addrs.get(0).put("is_default", 1);
			}
			return ok(200);
		});

		// ---- balance, packages, payments ----
		T.put("getallcurrency", r -> ok(arr("currencies")));
		T.put("appmallrechargelist", r -> ok(arr("recharges")));
		H recharge = r -> {
			JsonObject c = find("recharges", "id", r.s("id"));
			User u = r.s("seq").isEmpty() ? r.user : bySeq(r.s("seq"));
			if (c == null || u == null) {
				return err(c == null ? "充值项目不存在" : r.s("seq").isEmpty() ? "请先登录" : "该设备未绑定账户");
			}
			Map<String, Object> o = order(u, "recharge", str(c, "name"), new BigDecimal(str(c, "money")), "seq", r.s("seq"));
			return ok(payInfo(o, r.path.equals("appalisign") ? 0 : r.path.equals("wx/pay") ? 1 : 2, r.s("currency"), true));
		};
		T.put("appalisign", recharge);
		T.put("wx/pay", recharge);
		T.put("paypalrechargeseq", recharge);
		T.put("packmall", r -> ok(items("packmall")));
		T.put("packmonthmall", r -> ok(items("packmonthmall")));
		T.put("packdatamall", r -> ok(items("packdatamall")));
		T.put("paypackmall", r -> {
			JsonObject it = find(r.i("type") == 0 ? "packmall" : r.i("type") == 1 ? "packmonthmall" : "packdatamall", "id", r.s("id"));
			if (it == null || r.user == null) {
				return err(it == null ? "套餐不存在" : "请先登录");
			}
			User to = bySeq(r.s("sn")) == null ? r.user : bySeq(r.s("sn"));
			Map<String, Object> o = order(to, "package", str(it, "title"), new BigDecimal(str(it, "price")),
					"size_mb", it.get("size_mb").getAsLong(), "days", it.get("days").getAsInt());
			if (payFromBalance(r.user, o)) {
				return ok(J("id", 0, "note", "购买成功，" + str(it, "title") + "已到账"));
			}
			return ok(J("id", o.get("id"), "note", "余额不足，需支付￥" + o.get("money")));
		});
		T.put("paypackmalldetail", r -> {
			Map<String, Object> o = byKey(orders, "id", r.s("id"));
			return o == null || !OPEN.equals(o.get("flag")) ? err("订单不存在或已支付") : ok(payInfo(o, r.i("type"), r.s("coin"), true));
		});
		T.put("app/apppay100morder", r -> {
			Map<String, Object> o = myOpenOrder(r.user, r.s("id"));
			return o == null ? err("订单不存在或已支付") : J("code", 200, "detail", payInfo(o, r.i("type"), r.s("coin"), true));
		});
		T.put("ops100mvip", r -> ok(J("money", vipMoney(r.s("ops")), "size", str(data.getAsJsonObject("vip"), "size"))));
		T.put("app/vipspeedlimit", r -> {
			int t = r.i("type");
			if (t == 1) {
				String ops = r.user.uses.isEmpty() ? "" : (String) r.user.uses.get(r.user.uses.size() - 1).get("ops");
				Map<String, Object> o = order(r.user, "vip", "100M加速包", new BigDecimal(vipMoney(ops)),
						"size_mb", Long.parseLong(str(data.getAsJsonObject("vip"), "size")), "days", 30);
				return payFromBalance(r.user, o) ? ok(J("code", 200)) : ok(J("code", 404, "detail", J("id", o.get("id"), "money", o.get("money"))));
			}
			r.user.speed = t == 0 ? "limit" : t == 3 ? "auto:" + r.l("begin") + "-" + r.l("end") : "auto";
			return ok(J("code", 200));
		});
		T.put("mcc", r -> find("mcc", "code", r.s("code")) == null ? err("未知运营商") : ok(str(find("mcc", "code", r.s("code")), "name")));

		// ---- data use and bills ----
		T.put("app/data/day/history/today", r -> {
			long sum = 0, today = day(System.currentTimeMillis());
			for (Map<String, Object> u : r.user.uses) {
				sum += (Long) u.get("date_end") >= today ? Long.parseLong((String) u.get("size")) : 0;
			}
			return ok("" + sum);
		});
		T.put("app/data/day/history/nodate", r -> {
			Map<String, Map<String, Object>> days = new LinkedHashMap<String, Map<String, Object>>();
			for (int i = r.user.uses.size() - 1; i >= 0; i--) {
				Map<String, Object> u = r.user.uses.get(i);
				if ("460".equals(u.get("ops")) == (r.i("flag") == 1)) {
					long d = day((Long) u.get("date_begin"));
					Map<String, Object> f = days.computeIfAbsent(d + "" + u.get("ops"), k -> J("country", u.get("z_country"), "date", "" + d, "size", "0"));
					f.put("size", "" + (Long.parseLong((String) f.get("size")) + Long.parseLong((String) u.get("size"))));
				}
			}
			return ok(page(new ArrayList<Map<String, Object>>(days.values()), r.i("page")));
		});
		T.put("app/g3historycount", r -> {
			long size = 0;
			BigDecimal money = BigDecimal.ZERO;
			for (Map<String, Object> u : inRange(r)) {
				size += Long.parseLong((String) u.get("size"));
				money = money.add(new BigDecimal((String) u.get("money")));
			}
			return ok(J("money", m(money), "size", "" + size));
		});
		T.put("app/g3history", r -> {
			List<Map<String, Object>> l = page(inRange(r), r.i("page"));
			return l.isEmpty() && r.i("page") == 0 ? err(404) : ok(J("list", l));
		});
		T.put("app/feedetail", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> b : r.user.bills) {
				if (r.i("type") == 0 || b.get("flag").equals(r.i("type") == 1 ? 1 : 0)) {
					l.add(b);
				}
			}
			return ok(page(l, r.i("page")));
		});

		// ---- reference pages: service areas, cities, local life ----
		T.put("srvarea", r -> ok(arr("areas")));
		T.put("city", r -> J("zh", cityGroups("zh_name", "py"), "en", cityGroups("en_name", null)));
		T.put("citySub", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (JsonElement e : arr("life")) {
				JsonObject o = e.getAsJsonObject();
				if (str(o, "city").equals(r.s("id")) && str(o, "flag").equals(r.s("flag"))) {
					l.add(J("name", str(o, "name"), "content", str(o, "content"), "img", str(o, "img")));
				}
			}
			return page(l, r.i("page"));
		});
	}

	/** Paths without a handler: images, firmware, the app package, promotion pages. */
	static Object file(String path) throws Exception {
		JsonObject fw = data.getAsJsonObject("firmware"), app = data.getAsJsonObject("version");
		if (path.endsWith(".png")) {
			return png(path);
		}
		if (path.equals("firmware/iMiFiVer.ini") || path.equals("firmware/FirmwareVer.ini")) {
			return "version=" + str(fw, "version") + "\r\nurl=https://www.vendor.example/firmware/" + str(fw, "file") + "\r\n";
		}
		if (path.equals("firmware/" + str(fw, "file")) || path.equals("download/" + str(app, "file"))) {
			byte[] b = new byte[4096];
			byte[] head = ("IMIFI " + path + " " + str(path.startsWith("f") ? fw : app, "version")).getBytes(StandardCharsets.UTF_8);
			System.arraycopy(head, 0, b, 0, head.length);
			return b;
		}
		Matcher m = Pattern.compile("promo/(\\d+)\\.html").matcher(path);
		JsonObject b = m.matches() ? find("banners", "id", m.group(1)) : null;
		return b == null ? null : "<html><head><meta charset=\"utf-8\"><title>" + str(b, "title") + "</title></head><body><h1>"
				+ str(b, "title") + "</h1><p>" + str(b, "content") + "</p></body></html>";
	}

	private static byte[] png(String path) throws Exception {
		byte[] b = images.get(path);
		if (b == null) {
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 48 * 48; i++) {
				img.setRGB(i % 48, i / 48, (path.hashCode() & 0xffffff) | 0x404040);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			images.put(path, b = out.toByteArray());
		}
		return b;
	}

	private static int sent(String account) {
		newCode(account);
		return 1;
	}

	private static JsonObject product(int id) {
		for (JsonElement g : arr("products")) {
			for (JsonElement p : g.getAsJsonObject().getAsJsonArray("products")) {
				if (p.getAsJsonObject().get("id").getAsInt() == id) {
					return p.getAsJsonObject();
				}
			}
		}
		return null;
	}

	private static JsonArray items(String key) {
		JsonArray a = arr(key).deepCopy();
		long now = System.currentTimeMillis();
		for (JsonElement e : a) {
			e.getAsJsonObject().addProperty("begin_date", now);
			e.getAsJsonObject().addProperty("end_date", now + e.getAsJsonObject().get("days").getAsInt() * DAY);
		}
		return a;
	}

	private static String vipMoney(String ops) {
		JsonObject c = find("countries", "id", ops.length() > 3 ? ops.substring(0, 3) : ops);
		return c == null ? str(data.getAsJsonObject("vip"), "money") : str(c, "vip_money");
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> cards(Map<String, Object> box) {
		return (List<Map<String, Object>>) box.get("cards");
	}

	private static Map<String, Object> card(User u, String id) {
		for (Map<String, Object> b : u.boxes) {
			Map<String, Object> c = byKey(cards(b), "id", id);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	private static String phoneOf(User u, String imsi) {
		JsonObject n = find("numbers", "imsi", imsi);
		Map<String, Object> c = null;
		for (Map<String, Object> b : u.boxes) {
			c = c != null ? c : byKey(cards(b), "imsi", imsi);
		}
		return n != null ? str(n, "phone") : c != null ? (String) c.get("phone") : "";
	}

	/** True if another reservation holds the number imsi for part of [begin, end]. */
	private static boolean taken(String imsi, long begin, long end, Object except) {
		for (User u : users) {
			for (Map<String, Object> y : u.yuding) {
				if (imsi.equals(y.get("imsi")) && !y.get("id").equals(except) && (Long) y.get("begin") <= end && (Long) y.get("end") >= begin) {
					return true;
				}
			}
		}
		return false;
	}

	private static void refund(User u, Map<String, Object> p) {
		BigDecimal money = new BigDecimal((String) p.get("num"));
		u.money = u.money.add(money);
		bill(u, 0, "", "预定退款", money);
		p.put("flag", 2);
	}

	private static Map<String, Object> defaultAddr(User u) {
		return byKey(u.addrs, "is_default", 1);
	}

	private static Map<String, Object> myOpenOrder(User u, String id) {
		Map<String, Object> o = byKey(orders, "id", id);
		return o != null && o.get("uid").equals(u.id) && OPEN.equals(o.get("flag")) ? o : null;
	}

	private static List<Map<String, Object>> inRange(Req r) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (int i = r.user.uses.size() - 1; i >= 0; i--) {
			long t = (Long) r.user.uses.get(i).get("date_begin");
			if (t >= r.l("begin") && (r.l("end") == 0 || t <= r.l("end"))) {
				l.add(r.user.uses.get(i));
			}
		}
		return l;
	}

	private static long day(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static List<Map<String, Object>> cityGroups(String name, String letter) {
		Map<String, List<Map<String, Object>>> g = new TreeMap<String, List<Map<String, Object>>>();
		for (JsonElement e : arr("cities")) {
			JsonObject c = e.getAsJsonObject();
			String key = letter != null ? str(c, letter) : str(c, name).substring(0, 1).toUpperCase();
			g.computeIfAbsent(key, k -> new ArrayList<Map<String, Object>>()).add(J("name", str(c, name), "id", str(c, "id")));
		}
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, List<Map<String, Object>>> e : g.entrySet()) {
			l.add(J("title", e.getKey(), "citys", e.getValue()));
		}
		return l;
	}
}
